/*
 * Loads the current cart from the server once, in onCreate, and draws it: one inflated row per
 * product, the money rows and the payment mode. The get_cart response fills orderId, total,
 * paymentModeId, merchantKey and customerPhone, which onClick later reads to pick and start the
 * payment screen. Until that response arrives these hold empty strings, so the button only shows a
 * toast. Store settings come from intent extras, and the customer's id, name and email come from
 * the local user table.
 */
package com.almebex.app.lib.checkout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.payment.BankTransferActivity;
import com.almebex.app.lib.payment.CashonDeliveryActivity;
import com.almebex.app.lib.payment.paynimo.PaynimoPaymentActivity;
import com.almebex.app.lib.payment.paytm.PaytmPaymentActivity;
import com.squareup.picasso.Picasso;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last checkout step: the order's lines and totals as the server holds them, and the button that
 * opens the payment screen of the payment mode chosen on the payment step (kept on the server's
 * order by APPLY_PAYMENT).
 */
public class CheckoutReviewActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = CheckoutReviewActivity.class.getSimpleName();

    private Context mContext;
    private Toolbar mToolbar;
    private ProgressDialog pDialog;
    private SessionManager session;
    private SQLiteHandler db;

    private String prefName, dbName, mainUrl, domain, webUrl, storeId, token;
    private String customerId, customerName, customerEmail;

    private LinearLayout layoutOrderLines;
    private TextView txtSubTotal, txtCouponDiscount, txtRewardDiscount, txtGiftDiscount, txtShipping, txtTax, txtTotalAmount, txtPaymentMethod;
    private RelativeLayout viewCouponDiscount, viewRewardDiscount, viewGiftDiscount, viewTax;
    private Button btnPlaceOrder;

    /**
     * Empty strings, not null, so the equals checks in onClick run safely before the response
     * arrives or when it fails.
     */
    private String orderId = "", total = "", paymentModeId = "", merchantKey = "", customerPhone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_review);

        mContext = this;

        // The extras are read only when homeActivity is present; otherwise every setting stays
        // null.
        if (getIntent().hasExtra("homeActivity")) {
            prefName = getIntent().getStringExtra("prefName");
            dbName = getIntent().getStringExtra("dbName");
            mainUrl = getIntent().getStringExtra("mainUrl");
            domain = getIntent().getStringExtra("domain");
            webUrl = getIntent().getStringExtra("webUrl");
            storeId = getIntent().getStringExtra("storeId");
            token = getIntent().getStringExtra("token");
        }

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Review Order");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created before getOrderDetails, which shows it at once.
        pDialog = new ProgressDialog(mContext);
        session = new SessionManager(mContext, prefName);
        db = new SQLiteHandler(mContext, dbName);

        // With no stored user the map is empty and all three customer fields are null.
        HashMap<String, String> user = db.getUserDetails();
        customerId = user.get("customerId");
        customerName = user.get("customerName");
        customerEmail = user.get("customerEmail");

        layoutOrderLines = findViewById(R.id.layoutOrderLines);
        txtSubTotal = findViewById(R.id.txtSubTotal);
        txtCouponDiscount = findViewById(R.id.txtCouponDiscount);
        txtRewardDiscount = findViewById(R.id.txtRewardDiscount);
        txtGiftDiscount = findViewById(R.id.txtGiftDiscount);
        txtShipping = findViewById(R.id.txtShipping);
        txtTax = findViewById(R.id.txtTax);
        txtTotalAmount = findViewById(R.id.txtTotalAmount);
        txtPaymentMethod = findViewById(R.id.txtPaymentMethod);
        viewCouponDiscount = findViewById(R.id.viewCouponDiscount);
        viewRewardDiscount = findViewById(R.id.viewRewardDiscount);
        viewGiftDiscount = findViewById(R.id.viewGiftDiscount);
        viewTax = findViewById(R.id.viewTax);
        btnPlaceOrder = findViewById(R.id.btnPlaceOrder);
        btnPlaceOrder.setOnClickListener(this);

        // Called last, because the response handler writes to the views bound above.
        getOrderDetails();
    }

    /**
     * POSTs the cart form to mainUrl. The response must be an object whose response array's first
     * element carries status and errormsg, and whose data array's first element carries success,
     * message and the order fields.
     */
    private void getOrderDetails() {
        pDialog.setMessage("Please Wait");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Review Response: " + response);
                // The dialog is closed before parsing, so every outcome, including a JSON error,
                // dismisses it.
                hideDialog();

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject jObject = jObj.getJSONArray("response").getJSONObject(0);

                    // status is compared as the string "1"; any other value shows the server's
                    // errormsg.
                    if (jObject.getString("status").equals("1")) {
                        JSONObject jObjData = jObj.getJSONArray("data").getJSONObject(0);

                        if (jObjData.getBoolean("success")) {
                            // The currency code is prefixed to each amount, e.g. code X and
                            // sub_total 120.00 give "X 120.00".
                            String currencyCode = session.getCurrencyCode();
                            // Kept in fields for onClick; Paynimo receives them as the transaction
                            // id and amount.
                            orderId = jObjData.getString("order_id");
                            total = jObjData.getString("total");

                            // Cleared first so a repeated load does not stack a second copy of the
                            // rows.
                            layoutOrderLines.removeAllViews();
                            JSONArray products = jObjData.getJSONArray("products");
                            for (int i = 0; i < products.length(); i++) {
                                JSONObject product = products.getJSONObject(i);

                                // Inflated with attachToRoot false so the layout params come from
                                // layoutOrderLines, then added explicitly below.
                                View row = LayoutInflater.from(mContext).inflate(R.layout.list_checkout_line, layoutOrderLines, false);
                                ((TextView) row.findViewById(R.id.txtProductName)).setText(product.getString("product_name"));
                                ((TextView) row.findViewById(R.id.txtVariantName)).setText(product.getString("variant_name"));
                                ((TextView) row.findViewById(R.id.txtQty)).setText("Qty: " + product.getString("quantity"));
                                ((TextView) row.findViewById(R.id.txtTotalPrice)).setText(currencyCode + " " + product.getString("total_price"));
                                // Picasso loads the image asynchronously into the row's ImageView.
                                Picasso.get().load(product.getString("medium_image_url")).into((ImageView) row.findViewById(R.id.imgProduct));
                                layoutOrderLines.addView(row);
                            }

                            txtSubTotal.setText(currencyCode + " " + jObjData.getString("sub_total"));
                            showAmount(viewCouponDiscount, txtCouponDiscount, currencyCode, jObjData.getString("coupon_discount"));
                            showAmount(viewRewardDiscount, txtRewardDiscount, currencyCode, jObjData.getString("reward_discount"));
                            showAmount(viewGiftDiscount, txtGiftDiscount, currencyCode, jObjData.getString("gift_discount"));
                            showAmount(viewTax, txtTax, currencyCode, jObjData.getString("tax"));
                            // Unlike the other rows, shipping is never hidden: "0.00" shows FREE,
                            // while "49.50" shows the currency code followed by 49.50.
                            if (Float.parseFloat(jObjData.getString("shipping")) > 0) {
                                txtShipping.setText(currencyCode + " " + jObjData.getString("shipping"));
                            } else {
                                txtShipping.setText("FREE");
                            }
                            txtTotalAmount.setText(currencyCode + " " + total);

                            // The mode the payment step saved on the order; onClick maps it to a
                            // payment screen.
                            paymentModeId = jObjData.getString("payment_mode_id");
                            txtPaymentMethod.setText(jObjData.getString("payment_mode_name"));
                            // merchant_key and customer_phone are read only to be passed on to
                            // Paynimo.
                            merchantKey = jObjData.getString("merchant_key");
                            customerPhone = jObjData.getString("customer_phone");
                        } else {
                            // The server answered with status 1 but success false; its message is
                            // shown and no fields are filled.
                            Toast.makeText(getApplicationContext(), jObjData.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), jObject.getString("errormsg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Review Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
                // Network or HTTP failures also close the dialog, after the toast.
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
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("conversion_rate", session.getConversionRate());
                params.put("currency_value_format", session.getCurrencyValueFormat());
                params.put("currency_id", session.getCurrencyId());
                params.put("language_id", session.getLanguageId());
                return params;
            }
        };

        // Caching is off, so each load reads the cart as the server holds it now.
        strReq.setShouldCache(false);
        // Queued on the shared Volley queue under that tag.
        AppController.getInstance().addToRequestQueue(strReq, "req_change_password");
    }

    // A discount or tax row shows only when its amount is above zero.
    private void showAmount(View row, TextView text, String currencyCode, String amount) {
        // E.g. "0" or "0.00" hides the row, while "15.00" shows it as the currency code followed
        // by 15.00.
        if (Float.parseFloat(amount) > 0) {
            row.setVisibility(View.VISIBLE);
            text.setText(currencyCode + " " + amount);
        } else {
            row.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Picks the payment screen from paymentModeId; an empty or unknown id stops with a toast
        // and starts nothing.
        if (v.getId() == R.id.btnPlaceOrder) {
            // payment_mode_id of the store's payment modes: 1 bank transfer, 7 cash on delivery,
            // 3 Paytm, 4 Paynimo.
            Class<?> paymentActivity;
            if (paymentModeId.equals("1")) {
                paymentActivity = BankTransferActivity.class;
            } else if (paymentModeId.equals("7")) {
                paymentActivity = CashonDeliveryActivity.class;
            } else if (paymentModeId.equals("3")) {
                paymentActivity = PaytmPaymentActivity.class;
            } else if (paymentModeId.equals("4")) {
                paymentActivity = PaynimoPaymentActivity.class;
            } else {
                Toast.makeText(mContext, "Please select a payment option to continue", Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(mContext, paymentActivity);
            // homeActivity and the store settings travel on so the payment screen can use them.
            intent.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
            intent.putExtra("webUrl", webUrl);
            intent.putExtra("prefName", prefName);
            intent.putExtra("customerId", customerId);
            // Only Paynimo gets the order, amount, customer and merchant details; the other
            // screens receive just the common extras.
            if (paymentActivity == PaynimoPaymentActivity.class) {
                intent.putExtra("transactionId", orderId);
                intent.putExtra("transactionAmount", total);
                intent.putExtra("customerName", customerName);
                intent.putExtra("customerEmail", customerEmail);
                intent.putExtra("customerPhone", customerPhone);
                intent.putExtra("merchantKey", merchantKey);
                // The transaction type is fixed as a sale.
                intent.putExtra("transactionType", "SALE");
                intent.putExtra("currencyCode", session.getCurrencyCode());
            }
            startActivity(intent);
            // Slide-in animation, matched by the reverse slide in onBackPressed.
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    private void showDialog() {
        // The guard avoids calling show on a dialog that is already visible.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        // The guard lets both response paths call this without checking first.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key, including its animation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump wraps the base context so view inflation goes through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
