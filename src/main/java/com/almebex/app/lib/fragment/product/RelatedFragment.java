/*
 * Loads a product's related products from the store server into a shared list and refreshes a grid
 * adapter supplied from outside. The fields are static, so the caller sets the store details,
 * session and adapter once, then calls getProductsList without an instance. onCreateView only
 * builds an empty two-column grid, and the response listener clears productList, refills it from
 * the JSON and notifies the adapter. The request parameters are read from the static fields and
 * the session when Volley builds the request body, so they must be set before the request is sent.
 */
package com.almebex.app.lib.fragment.product;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.adapter.GridProductAdapter;
import com.almebex.app.lib.app.AppConfig;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.GridSpacingItemDecoration;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Product;
import com.almebex.app.lib.model.Variant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedFragment extends Fragment {

    private static final String TAG = RelatedFragment.class.getSimpleName();

    /**
     * Only customerId has a default, "0". The other strings stay null until a caller assigns them,
     * and a null webUrl becomes the text "null" in the request URL.
     */
    public static String domain, webUrl, storeId, token, proId, mainUrl, customerId = "0";
    public static SessionManager session;
    public Context mContext;
    /**
     * This is never created here. It must be built on productList and attached by the caller
     * before a response arrives, or getProductsList throws a NullPointerException.
     */
    public static GridProductAdapter productAdapter;
    /**
     * One list is shared by every instance. Each parsed reply clears and refills it in place, so
     * an adapter built on it sees the new rows after notifyDataSetChanged.
     */
    public static ArrayList<Product> productList = new ArrayList<>();
    public RecyclerView productRecyclerView;
    public SQLiteHandler db;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is taken here for onCreateView and dpToPx, so neither can run before
        // onCreate.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        productRecyclerView = (RecyclerView)v.findViewById(R.id.productRecyclerView);
        productRecyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(mContext, 2);
        productRecyclerView.setLayoutManager(mLayoutManager);
        // An 8dp gap in a 2-span grid, with edges included, matches the span count above.
        // Change both together.
        productRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(8), true));
        productRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // With nested scrolling off, a scrolling parent handles the drag rather than the grid.
        productRecyclerView.setNestedScrollingEnabled(false);
        return v;
    }

    // Request a string response
    public static void getProductsList() {
        // Posts to webUrl plus the related-product path and handles the reply on Volley's
        // listener. Only a parsed reply touches productList and the adapter. A network error is
        // only logged, which leaves the previous list on screen.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                webUrl+AppConfig.RELATED_PRODUCT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Products Response: " + response.toString());
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject jResponse = jsonObject.getJSONObject("response");
                    boolean success = jResponse.getBoolean("success");
                    // The list is cleared before the success check, so a reply with success false
                    // leaves the grid empty rather than showing the earlier items.
                    productList.clear();
                    if (success){
                        JSONObject jObject = jResponse.getJSONObject("data");
                        JSONArray jArray = jObject.getJSONArray("related_products");
                        if (jArray.length() > 0) {
                            for (int i=0; i < jArray.length(); i++) {
                                JSONObject jo = jArray.getJSONObject(i);
                                Product product = new Product();
                                product.setId(jo.getString("id"));
                                product.setName(jo.getString("product_name"));
                                product.setImgUrl(jo.getString("medium_image_url"));
                                product.setPrice(jo.getString("product_price"));
                                product.setDiscount(jo.getString("discount_price"));
                                product.setVariantInfo(jo.getString("variant_count_text"));
                                // The percent is the discount over the list price, with two
                                // decimals in the device locale. For example, 150 off 400 gives
                                // 150*100/400 = "37.50", which some locales write as "37,50".
                                if (jo.getDouble("discount_price") > 0){
                                    product.setDiscountPercent(String.format(Locale.getDefault(), "%.2f", (jo.getDouble("discount_price") * 100 / jo.getDouble("product_price"))));
                                }else {
                                    product.setDiscountPercent("");
                                }
                                product.setNetprice(jo.getString("net_price"));
                                product.setLabel("");
                                // Each later flag overwrites the label, so the custom tag wins,
                                // then New, then Popular, then Sold Out. A product that is both
                                // out of stock and new shows "New".
                                if (jo.getString("is_out_of_stock").equals("1"))
                                    product.setLabel("Sold Out");
                                if (jo.getString("is_popular").equals("1"))
                                    product.setLabel("Popular");
                                if (jo.getString("is_new").equals("1"))
                                    product.setLabel("New");
                                if (jo.getString("is_custom_field_enabled").equals("1"))
                                    product.setLabel(jo.getString("custom_tag"));
                                product.setVariantId(jo.getString("product_varient_id"));
                                product.setGiftCard(jo.getString("is_gift_card").equals("1"));

                                ArrayList<Variant> variantList = new ArrayList<>();
                                // Every product must carry an option_value array, even an empty
                                // one. A missing key throws and ends the whole parse, and the
                                // products already added stay in the list.
                                JSONArray ja = jo.getJSONArray("option_value");
                                for(int x=0; x<ja.length(); x++){
                                    JSONObject jObj = ja.getJSONObject(x);
                                    Variant variant = new Variant();
                                    variant.setId(jObj.getString("id"));
                                    variant.setName(jObj.getString("name"));
                                    variant.setPrice(jObj.getString("product_price"));
                                    variant.setDiscount(jObj.getString("discount_price"));
                                    // Unlike the product percent above, this uses integer math and
                                    // truncates. For example, 150 off 400 gives "37". getInt also
                                    // drops fractional prices. A product_price below 1 gives no
                                    // percent, as there is nothing to divide by.
                                    if (jObj.getInt("discount_price") > 0 && jObj.getInt("product_price") > 0){
                                        variant.setDiscountPercent(String.valueOf(jObj.getInt("discount_price") * 100 / jObj.getInt("product_price")));
                                    }else {
                                        variant.setDiscountPercent("");
                                    }
                                    variant.setNetprice(jObj.getString("net_price"));
                                    variant.setMain(jObj.getString("show_as_main").equals("1"));
                                    // If more than one variant is flagged main, the last one's
                                    // name becomes the selected value.
                                    if (variant.isMain())
                                        product.setSelectedVariantValue(jObj.getString("name"));
                                    variantList.add(variant);
                                }
                                product.setVariantName(jo.getString("option_name"));
                                product.setVariantList(variantList);

                                // A product is added only after all its fields and variants parse,
                                // so a failure mid-product leaves that product out.
                                productList.add(product);
                            }
                        }
                    }else{
                        // The message is read but not used. A missing "message" key still throws a
                        // JSONException, which leaves the refresh to the catch below.
                        jResponse.getString("message");
                    }
                    // Runs on both the success and failure paths, so the cleared list is always
                    // redrawn. A JSON error part-way through redraws it in the catch below.
                    productAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    productAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // There is no retry and no user message here, so the list and adapter keep
                // whatever they held.
                Log.e(TAG, "Products Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // proId is the product whose related items are wanted. Like the other statics, it
                // is read at send time.
                params.put("product_id", proId);

                //Common Params
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                params.put("customer_id", customerId);
                // session must be set before the request is sent, since four of the values come
                // from it.
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());
                params.put("currency_id", session.getCurrencyId());
                params.put("session_id", session.getCartSessionId());

                Log.d("productList", params.toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        // Caching is turned off above, so every call goes to the network rather than reusing an
        // earlier reply.
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    //Convert dp to px
    private int dpToPx(int dp) {
        Resources r = mContext.getResources();
        // Scales by screen density and rounds to the nearest pixel. For example, 8dp gives 16px at
        // density 2.0 and 12px at density 1.5.
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
        return px;
    }

}
