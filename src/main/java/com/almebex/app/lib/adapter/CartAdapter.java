/*
 * Binds product rows and sends each row action as a Volley POST to mainUrl. All three request
 * methods carry the store fields given to the constructor and read the same reply shape: a
 * response array whose first item holds status and errormsg, and a data array whose first item
 * holds the result. The SessionManager is shared state; the cart order id, session id and count it
 * holds are sent with cart requests and rewritten from their replies. Cart or wishlist behaviour
 * is fixed once in the constructor from the context's type, and the wishlist path also needs the
 * RecyclerView captured on attach.
 */
package com.almebex.app.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.activity.CartListActivity;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Product;
import com.squareup.picasso.Picasso;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of the cart screen and of the wishlist: image, name, variant and price, with a remove
 * button. On the cart screen (a CartListActivity) the rows also get quantity steppers; a change or
 * a removal goes to the server and the cart screen then reloads its list and total. Elsewhere (the
 * wishlist) remove takes the product off the customer's wishlist.
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.MyViewHolder> {

    /**
     * Log tag for replies and errors; the parameter maps are logged under the separate tag
     * "params".
     */
    private static final String TAG = CartAdapter.class.getSimpleName();
    private Context mContext;
    private ArrayList<Product> productList;
    private SessionManager session;
    /**
     * Values sent with every request; all of them except customerId are also handed to the cart
     * screen when it reloads.
     */
    private String mainUrl, domain, webUrl, storeId, token, customerId;
    /**
     * Screen class that is started afresh when a removal finds the order already placed.
     */
    private Class<?> cartListActivity;
    /**
     * True only when the context is a CartListActivity. It picks the steppers and cart removal
     * over wishlist removal, and it is what makes the cast in refreshCart hold.
     */
    private boolean isCart;
    /**
     * Set in onAttachedToRecyclerView; removeWishlistItem hides it and reaches its parent for the
     * empty view, so that path needs the adapter attached first.
     */
    private RecyclerView recyclerView;
    /**
     * Source of the random bits for a replacement cart session id.
     */
    private SecureRandom random = new SecureRandom();

    /**
     * Holds a row's views, looked up once per inflated row so that later binds don't search the
     * layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgProduct;
        private TextView txtProductName, txtVariant, txtNetAmount, txtQty;
        private LinearLayout layoutQty;
        private Button btnMinus, btnPlus, btnRemove;

        public MyViewHolder(View itemView) {
            super(itemView);
            imgProduct = itemView.findViewById(R.id.imgProduct);
            txtProductName = itemView.findViewById(R.id.txtProductName);
            txtVariant = itemView.findViewById(R.id.txtVariant);
            txtNetAmount = itemView.findViewById(R.id.txtNetAmount);
            layoutQty = itemView.findViewById(R.id.layoutQty);
            txtQty = itemView.findViewById(R.id.txtQty);
            btnMinus = itemView.findViewById(R.id.btnMinus);
            btnPlus = itemView.findViewById(R.id.btnPlus);
            btnRemove = itemView.findViewById(R.id.btnRemove);
        }
    }

    /**
     * The list is kept by reference, so a row removed in removeWishlistItem also leaves the list
     * the caller passed in.
     */
    public CartAdapter(Context context, ArrayList<Product> productList, SessionManager session, String mainUrl, String domain,
                       String webUrl, String storeId, String token, String customerId, Class<?> cartListActivity) {
        this.mContext = context;
        this.productList = productList;
        this.session = session;
        this.mainUrl = mainUrl;
        this.domain = domain;
        this.webUrl = webUrl;
        this.storeId = storeId;
        this.token = token;
        this.customerId = customerId;
        this.cartListActivity = cartListActivity;
        // Decided once here. A context of any other type makes every row a wishlist row for the
        // adapter's whole life.
        this.isCart = context instanceof CartListActivity;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cart, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final Product product = productList.get(position);

        holder.txtProductName.setText(product.getName());
        // Null and empty variant text both hide the line, so a row without a variant takes no
        // space for it.
        if (product.getVariantInfo() == null || product.getVariantInfo().isEmpty()) {
            holder.txtVariant.setVisibility(View.GONE);
        } else {
            holder.txtVariant.setVisibility(View.VISIBLE);
            holder.txtVariant.setText(product.getVariantInfo());
        }
        // The price is shown as given, after the session's currency code and a space; for example,
        // code INR and net price 499.00 give "INR 499.00".
        holder.txtNetAmount.setText(session.getCurrencyCode() + " " + product.getNetprice());

        // Only a non-empty URL is loaded; with an empty one the image view is left as it is.
        if (!product.getImgUrl().isEmpty()) {
            Picasso.get().load(product.getImgUrl()).into(holder.imgProduct);
        }

        if (isCart) {
            holder.layoutQty.setVisibility(View.VISIBLE);
            // The quantity is held as text and shown as is; the steppers below parse it as a
            // decimal integer.
            holder.txtQty.setText(product.getQuantity());

            // Sends the new absolute quantity, one above the row's, so a row showing 3 posts
            // quantity 4. The row itself is not changed here; it shows 4 only after the reply
            // triggers refreshCart.
            holder.btnPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int quantity = Integer.parseInt(product.getQuantity()) + 1;
                    updateCartItem(String.valueOf(quantity), product.getId(), product.getVariantId());
                }
            });
            holder.btnMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last one is taken away with remove, not by stepping down to zero.
                    int quantity = Integer.parseInt(product.getQuantity()) - 1;
                    // From 1 the result is 0, so no request goes out; from 2 it posts 1.
                    if (quantity > 0) {
                        updateCartItem(String.valueOf(quantity), product.getId(), product.getVariantId());
                    }
                }
            });
            // Removes the whole line, whatever its quantity.
            holder.btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeCartItem(product.getId(), product.getVariantId());
                }
            });
        } else {
            // Wishlist rows have no quantity controls. Remove passes the whole Product so that its
            // row can be taken out of the list afterwards.
            holder.layoutQty.setVisibility(View.GONE);
            holder.btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeWishlistItem(product);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    /**
     * The cart screen reloads its list and total from the server.
     */
    private void refreshCart() {
        ((CartListActivity) mContext).getCartList(mainUrl, domain, webUrl, storeId, token);
    }

    /**
     * Posts add_cart with the new absolute quantity of the line, as the product lists do.
     */
    private void updateCartItem(final String quantity, final String productId, final String productVariantId) {
        // Volley delivers the listeners on the main thread, so they can show toasts and touch the
        // session and the screen directly.
        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Update Cart Response: " + response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // Only the first item of the response array is read. A missing key or
                            // array throws JSONException and ends in the catch below.
                            JSONObject jObjResponse = jObj.getJSONArray("response").getJSONObject(0);
                            String status = jObjResponse.getString("status");

                            // status is compared as the string "1"; any other value shows the
                            // server's errormsg.
                            if (status.equals("1")) {
                                JSONObject jObjData = jObj.getJSONArray("data").getJSONObject(0);
                                boolean success = jObjData.getBoolean("success");
                                if (success) {
                                    // The order_id returned here is saved, so later add_cart and
                                    // delete_cart requests send it. total_products becomes the
                                    // cart count before the screen reloads.
                                    JSONObject objCart = jObjData.getJSONObject("cart");
                                    session.setCartOrderId(objCart.getString("order_id"));
                                    session.setCartCount(objCart.getString("total_products"));
                                    refreshCart();
                                } else {
                                    // When success is false the data carries a message for the
                                    // user instead of a cart.
                                    String message = jObjData.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                String errorMsg = jObjResponse.getString("errormsg");
                                Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A malformed reply is reported with the parser's message, and nothing
                            // in the session changes.
                            e.printStackTrace();
                            Toast.makeText(mContext, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures end here; the error's message is logged and shown.
                Log.e(TAG, "Update Cart Error: " + error.getMessage());
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the session values are
                // read at send time, not at the moment of the tap.
                Map<String, String> params = new HashMap<String, String>();
                params.put("controller", "cart");
                params.put("action", "add_cart");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                params.put("session_id", session.getCartSessionId());
                params.put("customer_id", customerId);
                params.put("product_id", productId);
                params.put("product_variant_id", productVariantId);
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());
                params.put("currency_id", session.getCurrencyId());
                // quantity is the new total for the line, not an amount to add.
                params.put("quantity", quantity);
                // The order id saved from an earlier add_cart reply ties this change to the same
                // cart order.
                params.put("order_id", session.getCartOrderId());

                // Keep the app token out of the log
                Map<String, String> logParams = new HashMap<String, String>(params);
                logParams.remove("app_token");
                Log.d("params", logParams.toString());
                return params;
            }
        };

        // No caching, so every POST reaches the server and its reply is fresh.
        strReq.setShouldCache(false);
        // Queued on the app-wide Volley queue under the tag "req_login", the same tag all three
        // requests here use.
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    /**
     * Posts delete_cart for one line. If the server says the order is already placed, the cart
     * session is replaced and the cart screen is opened again on the new, empty cart.
     */
    private void removeCartItem(final String productId, final String productVariantId) {
        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Remove Cart Response: " + response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            JSONObject jObjResponse = jObj.getJSONArray("response").getJSONObject(0);
                            String status = jObjResponse.getString("status");

                            if (status.equals("1")) {
                                JSONObject jObjData = jObj.getJSONArray("data").getJSONObject(0);
                                boolean success = jObjData.getBoolean("success");
                                if (success) {
                                    // delete is read as a string. "1" means the line is gone; the
                                    // count is updated from total_products and the screen reloads.
                                    String delete = jObjData.getString("delete");
                                    if (delete.equals("1")) {
                                        JSONObject objCart = jObjData.getJSONObject("cart");
                                        session.setCartCount(objCart.getString("total_products"));
                                        refreshCart();
                                    } else if (jObjData.getString("is_confirmed").equals("1")) {
                                        // Reached when nothing was deleted because the order is
                                        // already confirmed. The count becomes "0", the order id
                                        // "0" and the session id a fresh random one, so the next
                                        // cart request starts a new cart. If neither delete nor
                                        // is_confirmed is "1", nothing happens.
                                        session.setCartSessionId("");
                                        session.setCartCount("0");
                                        session.setCartOrderId("0");
                                        // 160 random bits written in base 32 give at most 32
                                        // characters, since each base-32 digit carries 5 bits;
                                        // leading zero bits make the string shorter.
                                        session.setCartSessionId(new BigInteger(160, random).toString(32));

                                        // The Activity cast below holds because this path only
                                        // runs for a CartListActivity context; the class started
                                        // is the one given to the constructor.
                                        Intent intent = new Intent(mContext, cartListActivity);
                                        ((Activity) mContext).finish();
                                        mContext.startActivity(intent);
                                    }
                                } else {
                                    String message = jObjData.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                String errorMsg = jObjResponse.getString("errormsg");
                                Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Remove Cart Error: " + error.getMessage());
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Same store, session and currency fields as add_cart but with no quantity;
                // product_id and product_variant_id together pick the line.
                Map<String, String> params = new HashMap<String, String>();
                params.put("controller", "cart");
                params.put("action", "delete_cart");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                params.put("order_id", session.getCartOrderId());
                params.put("customer_id", customerId);
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());
                params.put("session_id", session.getCartSessionId());
                params.put("currency_id", session.getCurrencyId());
                params.put("product_variant_id", productVariantId);
                params.put("product_id", productId);

                // Keep the app token out of the log
                Map<String, String> logParams = new HashMap<String, String>(params);
                logParams.remove("app_token");
                Log.d("params", logParams.toString());
                return params;
            }
        };

        // Same uncached dispatch on the shared queue as add_cart.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    /**
     * Posts delete_wishlist for the product and takes its row away; the last one leaves the
     * wishlist's empty view showing.
     */
    private void removeWishlistItem(final Product product) {
        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Remove Wishlist Response: " + response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            JSONObject jObjResponse = jObj.getJSONArray("response").getJSONObject(0);
                            String status = jObjResponse.getString("status");

                            if (status.equals("1")) {
                                JSONObject jObjData = jObj.getJSONArray("data").getJSONObject(0);
                                boolean success = jObjData.getBoolean("success");
                                // message is read before success is checked, so it is shown in
                                // both outcomes, and a missing message throws even when the
                                // removal succeeded.
                                String message = jObjData.getString("message");
                                // Both the success flag and a data status of "1" are needed before
                                // the row goes.
                                if (success && jObjData.getString("status").equals("1")) {
                                    // remove(Object) takes out the first element equal to this
                                    // product, which is the object the row was bound with.
                                    productList.remove(product);
                                    // A full refresh rebinds every row, since the removed position
                                    // is not tracked.
                                    notifyDataSetChanged();
                                    // After the last row goes, the list is hidden and the view
                                    // with id emptyLayout in the list's parent is shown; this
                                    // relies on recyclerView set in onAttachedToRecyclerView.
                                    if (productList.isEmpty()) {
                                        recyclerView.setVisibility(View.GONE);
                                        ((View) recyclerView.getParent()).findViewById(R.id.emptyLayout).setVisibility(View.VISIBLE);
                                    }
                                }
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            } else {
                                String errorMsg = jObjResponse.getString("errormsg");
                                Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Remove Wishlist Error: " + error.getMessage());
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Goes to the product controller rather than cart, and sends only the product id,
                // with no variant, session, order or currency fields.
                params.put("controller", "product");
                params.put("action", "delete_wishlist");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                params.put("product_id", product.getId());
                params.put("customer_id", customerId);

                // Keep the app token out of the log
                Map<String, String> logParams = new HashMap<String, String>(params);
                logParams.remove("app_token");
                Log.d("params", logParams.toString());
                return params;
            }
        };

        // Uncached and queued like the cart requests.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }
}
