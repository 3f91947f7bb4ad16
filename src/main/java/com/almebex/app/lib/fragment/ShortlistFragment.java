/*
 * Lists the customer's wishlist products in a single-column grid and lets the user open a product
 * or return home. getWishlist posts the store, customer and currency fields with Volley; its
 * handler rebuilds productList, refreshes cartAdapter and switches between the product list and
 * emptyLayout. Tapping a row or the continue-shopping button resolves an activity class by name
 * under the app's package and starts it. mContext comes from onCreate and the views from
 * onCreateView, and cartAdapter, session and customerId must be set before getWishlist is called,
 * since the request and its handler read them.
 */
package com.almebex.app.lib.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.adapter.CartAdapter;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.GridSpacingItemDecoration;
import com.almebex.app.lib.helper.RecyclerTouchListener;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortlistFragment extends Fragment {

    private static final String TAG = ShortlistFragment.class.getSimpleName();
    public Context mContext;
    /**
     * Shared by the response handler, which clears and refills it, and the row tap listener, which
     * reads the tapped position from it.
     */
    public ArrayList<Product> productList = new ArrayList<Product>();
    public CartAdapter cartAdapter;
    public RecyclerView productRecyclerView;
    public SessionManager session;
    public String customerId;
    public RelativeLayout emptyLayout;
    private Button mBtnContinueShopping;
    public SQLiteHandler db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_wishlist, container, false);
        emptyLayout = (RelativeLayout) v.findViewById(R.id.emptyLayout);
        mBtnContinueShopping = (Button) v.findViewById(R.id.btnContinueShopping);
        // The listener field is assigned when the fragment object is constructed, so it already
        // exists when this view is created.
        mBtnContinueShopping.setOnClickListener(continueShoppingBtnClickListener);
        productRecyclerView = (RecyclerView) v.findViewById(R.id.productRecyclerView);
        productRecyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(mContext, 1);
        productRecyclerView.setLayoutManager(mLayoutManager);
        // The spacing is given in dp and converted with dpToPx, so rows keep the same physical gap
        // on every screen density.
        productRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(8), false));
        productRecyclerView.setItemAnimator(new DefaultItemAnimator());
        productRecyclerView.addOnItemTouchListener(wishListTouchListener);

        return v;
    }

    /**
     * Scales dp by the display density and rounds to the nearest pixel: 8 dp gives 16 px at
     * density 2.0 and 12 px at density 1.5. It needs mContext, so it only works after onCreate.
     */
    public int dpToPx(int dp) {
        Resources r = mContext.getResources();
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
        return px;
    }

    public void getWishlist(final String url, final String storeDomainName, final String storeWebsiteUrl, final String storeId, final String appToken){
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Products Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);

                    // A missing "response" array, an empty one or a missing status throws
                    // JSONException, which only shows a toast.
                    JSONObject basicResObj = jObj.getJSONArray("response").getJSONObject(0);
                    String status = basicResObj.getString("status");

                    // Any status other than "1" shows errormsg and changes neither productList nor
                    // the views.
                    if(status.equals("1")) {

                        JSONObject resObj = jObj.getJSONArray("data").getJSONObject(0);
                        boolean success = resObj.getBoolean("success");
                        // The list is cleared before success is checked; on failure the adapter
                        // is told, and the visibility is left as it was.
                        productList.clear();

                        if (success) {

                            JSONArray wishlistArray = resObj.getJSONArray("wishlists");

                            // An empty wishlist hides the list and shows emptyLayout without
                            // calling notifyDataSetChanged; productList is already empty at this
                            // point.
                            if (wishlistArray.length() > 0) {

                                for (int i = 0; i < wishlistArray.length(); i++) {

                                    JSONObject wishlistObj = wishlistArray.getJSONObject(i);
                                    Product product = new Product();

                                    // Every listed key must be present; if one is missing
                                    // mid-loop, the products added so far stay in productList, but
                                    // the adapter is not notified and visibility is unchanged.
                                    product.setId(wishlistObj.getString("product_id"));
                                    product.setName(wishlistObj.getString("product_name"));

                                    product.setImgUrl(wishlistObj.getString("medium_image_url"));

                                    product.setPrice(wishlistObj.getString("product_price"));
                                    // discount_price is read both as a string for display and as a
                                    // double for the check below, so it must hold a number.
                                    product.setDiscount(wishlistObj.getString("discount_price"));
                                    if (wishlistObj.getDouble("discount_price") > 0) {
                                        // The percentage is discount_price as a share of
                                        // product_price: 50 off 200 gives 25.0, printed as 25.00,
                                        // or 25,00 in locales that use a comma. A product_price of
                                        // 0 yields Infinity, which %.2f prints as Infinity.
                                        double discountPercent = (wishlistObj.getDouble("discount_price") * 100) / wishlistObj.getDouble("product_price");
                                        product.setDiscountPercent(String.format(Locale.getDefault(), "%.2f", discountPercent));

                                    } else {
                                        // A zero or negative discount leaves the percent empty
                                        // rather than 0.00.
                                        product.setDiscountPercent("");
                                    }

                                    product.setNetprice(wishlistObj.getString("net_price"));

                                    // Variant info is always empty for wishlist rows.
                                    product.setVariantInfo("");

                                    productList.add(product);
                                }
                                cartAdapter.notifyDataSetChanged();
                                productRecyclerView.setVisibility(View.VISIBLE);
                                emptyLayout.setVisibility(View.GONE);
                            } else {
                                productRecyclerView.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            }

                        } else {
                            // On failure the adapter is notified so it drops the rows cleared
                            // above, and then the server's message is shown.
                            cartAdapter.notifyDataSetChanged();
                            String msg = resObj.getString("message");
                            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // Get the error message
                        String errormsg = basicResObj.getString("errormsg");
                        Toast.makeText(mContext,
                                errormsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    Toast.makeText(mContext, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Products Error: " + error.getMessage());
                Toast.makeText(mContext,
                        error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("controller", "product");
                params.put("action", "get_wishlist");
                params.put("store_domain_name", storeDomainName);
                params.put("store_website_url", storeWebsiteUrl);
                params.put("store_id", storeId);
                params.put("app_token", appToken);
                // customerId and the session's conversion rate and value format are read when
                // Volley builds the body, not when getWishlist is called, so changes made before
                // sending still apply.
                params.put("customer_id", customerId);
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());

                // Keep the token out of the log
                Map<String, String> loggedParams = new HashMap<String, String>(params);
                loggedParams.remove("app_token");
                // Logged under the tag params rather than TAG, with app_token removed from the
                // copy.
                Log.d("params", loggedParams.toString());
                return params;
            }
        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        // Caching is turned off just before queueing, so every call fetches a fresh wishlist.
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    private View.OnClickListener continueShoppingBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            try {
                // The home activity is looked up by name under the app's package at runtime; if no
                // such class exists, the exception is only printed and the tap does nothing.
                Class<?> cls = Class.forName(mContext.getPackageName() + ".activity.HomeActivity");


                Intent homeIntent = new Intent(mContext, cls);
                // navItemIndex 0 is passed to the home screen, and CLEAR_TOP removes any
                // activities above an existing HomeActivity in the task.
                homeIntent.putExtra("navItemIndex", 0);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (getActivity() != null) {
                    // finishAffinity closes this activity and the ones below it that share its
                    // affinity, so going back from home does not return here.
                    getActivity().finishAffinity();
                }
                startActivity(homeIntent);
                if (getActivity() != null) {
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }



        }
    };

    private RecyclerTouchListener wishListTouchListener = new RecyclerTouchListener(getContext(), productRecyclerView, new RecyclerTouchListener.ClickListener() {
        @Override
        public void onClick(View view, int position) {
            try {
                // position indexes productList directly, so the rows must be in the list's order;
                // the product id is passed as the productId extra to a details activity resolved
                // by name, like the home screen.
                String productID = productList.get(position).getId();
                Class<?> cls = Class.forName(mContext.getPackageName() + ".activity.ProductDetailsActivity");
                Intent productDetailsIntent = new Intent(mContext, cls);
                productDetailsIntent.putExtra("productId", productID);
                startActivity(productDetailsIntent);
                if (getActivity() != null) {
                    getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLongClick(View view, int position) {

        }
    });

}
