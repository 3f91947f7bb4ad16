/*
 * Base activity for the cart screen. onCreate builds the toolbar, the list and the two buttons.
 * getCartList posts a get_cart request; its JSON response refills productList, stores the cart
 * count in the session, and switches between the totals layout and the empty layout. Subclasses
 * supply session, cartAdapter and customerId, and handle the clicks, because this class registers
 * itself as the buttons' listener but leaves onClick to them. The progress dialog is shown before
 * the request and hidden in both the success and the error listener.
 */
package com.almebex.app.lib.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.adapter.CartAdapter;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Product;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base cart screen: the list of cart lines with the order total, or the empty cart. The concrete
 * screen sets session and db after onCreate and the adapter after onResume, then calls
 * getCartList; it also decides where the two buttons lead (onClick).
 */
public abstract class CartListActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = CartListActivity.class.getSimpleName();

    public Context mContext;
    public Toolbar mToolbar;
    public SessionManager session;
    public SQLiteHandler db;
    // A guest sends "0" as customer id, as the other cart requests do.
    public String customerId = "0";
    public CartAdapter cartAdapter;
    /**
     * Refilled in place by getCartList, which then only calls notifyDataSetChanged, so an adapter
     * built over this same list shows the new lines.
     */
    public ArrayList<Product> productList = new ArrayList<Product>();
    public RecyclerView cartRecyclerView;
    public Button btnContinue;
    private Button btnContinueShopping;
    private LinearLayout dataLayout;
    private RelativeLayout emptyLayout;
    private TextView txtSubTotal, txtTotal;
    private ProgressDialog pDialog;

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context with ViewPump so that view inflation passes through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_list);

        mContext = this;

        mToolbar = findViewById(R.id.toolbar);
        // Removes the gap between the up arrow and the title.
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("My Cart");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pDialog = new ProgressDialog(this);

        dataLayout = findViewById(R.id.dataLayout);
        emptyLayout = findViewById(R.id.emptyLayout);
        txtSubTotal = findViewById(R.id.txtSubTotal);
        txtTotal = findViewById(R.id.txtTotal);

        cartRecyclerView = findViewById(R.id.cartRecyclerView);
        cartRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        cartRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
        cartRecyclerView.setItemAnimator(new DefaultItemAnimator());

        btnContinue = findViewById(R.id.btnContinue);
        // Both buttons call the subclass's onClick. btnContinueShopping is private, so a subclass
        // has to tell it apart by its view id.
        btnContinue.setOnClickListener(this);
        btnContinueShopping = findViewById(R.id.btnContinueShopping);
        btnContinueShopping.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow behaves like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the cart of the session's cart id (and the customer, when logged in), fills
     * productList, refreshes the adapter and shows the totals, or the empty cart.
     */
    public void getCartList(final String mainUrl, final String domain, final String webUrl, final String storeId, final String token) {
        pDialog.setMessage("Please Wait");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Cart Response: " + response);
                        hideDialog();

                        try {
                            JSONObject jObj = new JSONObject(response);
                            // The response has two arrays. response[0] carries status, where "1"
                            // means the request was accepted, and errormsg. data[0] carries
                            // success, message, products, cart_count, sub_total and total.
                            JSONObject jObjResponse = jObj.getJSONArray("response").getJSONObject(0);
                            String status = jObjResponse.getString("status");

                            if (status.equals("1")) {
                                JSONObject jObjData = jObj.getJSONArray("data").getJSONObject(0);
                                boolean success = jObjData.getBoolean("success");
                                if (success) {
                                    // Cleared before adding, so calling getCartList again replaces
                                    // the lines instead of appending duplicates.
                                    productList.clear();
                                    JSONArray productsArray = jObjData.getJSONArray("products");
                                    for (int i = 0; i < productsArray.length(); i++) {
                                        JSONObject productObj = productsArray.getJSONObject(i);
                                        Product product = new Product();
                                        product.setId(productObj.getString("id"));
                                        product.setName(productObj.getString("product_name"));
                                        product.setImgUrl(productObj.getString("medium_image_url"));
                                        product.setPrice(productObj.getString("product_price"));
                                        product.setDiscount(productObj.getString("discount_price"));
                                        product.setNetprice(productObj.getString("net_price"));
                                        product.setVariantId(productObj.getString("product_variant_id"));
                                        product.setVariantInfo(productObj.getString("variant_name"));
                                        product.setQuantity(productObj.getString("quantity"));
                                        productList.add(product);
                                    }
                                    // cartAdapter must already be set by the time the response
                                    // arrives.
                                    cartAdapter.notifyDataSetChanged();

                                    // Stored in the session before the empty check, so the count
                                    // is updated even when the cart is empty.
                                    session.setCartCount(jObjData.getString("cart_count"));

                                    if (productList.size() > 0) {
                                        // The currency code and amount are joined by a space:
                                        // "USD" and "12.50" give "USD 12.50".
                                        txtSubTotal.setText(session.getCurrencyCode() + " " + jObjData.getString("sub_total"));
                                        txtTotal.setText(session.getCurrencyCode() + " " + jObjData.getString("total"));
                                        dataLayout.setVisibility(View.VISIBLE);
                                        emptyLayout.setVisibility(View.GONE);
                                    } else {
                                        dataLayout.setVisibility(View.GONE);
                                        emptyLayout.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // When success is false, the list and both layouts stay as
                                    // they were and only the server's message is shown.
                                    String message = jObjData.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                String errorMsg = jObjResponse.getString("errormsg");
                                Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // The dialog was already hidden before parsing, so a malformed
                            // response only produces the toast.
                            e.printStackTrace();
                            Toast.makeText(mContext, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Cart Error: " + error.getMessage());
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
                // Hidden here as well, so a network failure does not leave the dialog on screen.
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("controller", "cart");
                params.put("action", "get_cart");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                // Sends "0" unless a subclass has set customerId. The session values below are
                // read when the request builds its parameters.
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());
                params.put("currency_id", session.getCurrencyId());
                params.put("language_id", session.getLanguageId());

                // Keep the app token out of the log
                Map<String, String> logParams = new HashMap<String, String>(params);
                logParams.remove("app_token");
                Log.d("params", logParams.toString());
                return params;
            }
        };

        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    /**
     * The isShowing guards make repeated show and hide calls harmless.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
