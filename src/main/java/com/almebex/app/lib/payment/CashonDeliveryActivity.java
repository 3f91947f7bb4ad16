/*
 * A cash-on-delivery order-confirmation screen. When first created it POSTs the customer id, cart
 * session id, cart order id and currency id to the COD endpoint. It fills the order number, total,
 * payment mode and payment info from the JSON reply. On success it logs a purchase event, shows
 * Continue and resets the cart in SessionManager under a new random session id. Continue, Back and
 * the up arrow each reset the cart and start the activity named by the "homeActivity" extra,
 * closing this task's screens.
 */
package com.almebex.app.lib.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.appevents.AppEventsLogger;
import com.almebex.app.lib.R;
import com.almebex.app.lib.app.AppConfig;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.SessionManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashonDeliveryActivity extends AppCompatActivity {

    /**
     * Log tag for this screen's order traffic.
     */
    private static final String TAG = CashonDeliveryActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private Context mContext;
    private ProgressDialog pDialog;
    private SessionManager session;
    /**
     * txtBankDetails receives value1 from the first payment_mode_info entry and stays empty when
     * that array has no entries.
     */
    private TextView txtOrderNo,txtTotalAmount,txtPaymentMethod,txtBankDetails;
    private Button btnContinue;
    /**
     * Random source behind each new cart session id.
     */
    private SecureRandom random = new SecureRandom();
    /**
     * These three strings stay empty unless the intent includes a "homeActivity" extra.
     */
    private String webUrl="";
    private String customerId="";
    private String prefName="";
    @Override
    protected void attachBaseContext(Context context) {
        // ViewPump wraps the base context so its interceptors apply to the views inflated here.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    /**
     * Purchase-event logger, created in onCreate and used only after a confirmed order.
     */
    AppEventsLogger logger;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cod);

        mContext = this;

        logger = AppEventsLogger.newLogger(this);

        // The extras are read only when "homeActivity" exists; otherwise the request goes to
        // AppConfig.COD alone, since webUrl is empty.
        if(getIntent().hasExtra("homeActivity")){
            webUrl=getIntent().getStringExtra("webUrl");
            prefName=getIntent().getStringExtra("prefName");
            customerId=getIntent().getStringExtra("customerId");

        }
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setContentInsetStartWithNavigation(0);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Order Confirmation");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pDialog = new ProgressDialog(this);
        // SessionManager is built with prefName, so this line has to come after the extras are
        // read.
        session = new SessionManager(mContext, prefName);

        txtOrderNo = (TextView) findViewById(R.id.txtOrderNo);
        txtTotalAmount = (TextView) findViewById(R.id.txtTotalAmount);
        txtPaymentMethod = (TextView) findViewById(R.id.txtPaymentMethod);
        txtBankDetails = (TextView) findViewById(R.id.txtBankDetails);
        btnContinue = (Button) findViewById(R.id.btnContinue);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the cart: the session id is cleared, the count and order id become "0",
                // and a new random session id replaces the old one.
                session.setCartSessionId("");
                session.setCartCount("0");
                session.setCartOrderId("0");
                String sId = nextSessionId();
                session.setCartSessionId(sId);

                // Without a "homeActivity" extra there is no home to start; the task's screens are
                // closed all the same.
                String homeActivityname = getIntent().getStringExtra("homeActivity");
                if (homeActivityname == null) {
                    finishAffinity();
                    return;
                }

                // Removes every ".app" from home class names containing "com.njrefresh";
                // "com.njrefresh.app.MainActivity" turns into "com.njrefresh.MainActivity".
                if (homeActivityname.contains("com.njrefresh")) {
                    homeActivityname = homeActivityname.replace(".app", "");
                }

                Class<?> c = null;
                try {
                    // If the class cannot be found, only a stack trace is printed; the cart is
                    // already reset and the screen remains.
                    c = Class.forName(homeActivityname);

                    Intent i = new Intent(mContext, c);
                    // CLEAR_TOP plus finishAffinity close the current task's screens before home
                    // starts.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    finishAffinity();
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();

                }
            }
        });
        // Posts the order on the first creation only; a recreated screen (e.g. after rotation)
        // shows the placed order again from its saved state.
        if (savedInstanceState == null) {
            setCashOnDelivery();
        }
    }

    /**
     * Button visibility isn't saved with the views, so a showing order number is used to bring
     * Continue back after recreation.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Continue comes back with the placed order's details.
        if (txtOrderNo.getText().length() > 0) {
            btnContinue.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow delegates to onBackPressed and so also resets the cart.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The cart is reset whether or not the order has been confirmed, including while the
        // request is still in flight.
        session.setCartSessionId("");
        session.setCartCount("0");
        session.setCartOrderId("0");
        String sId = nextSessionId();
        session.setCartSessionId(sId);

        String homeActivityname = getIntent().getStringExtra("homeActivity");
        // Without a "homeActivity" extra there is no home to start; the task's screens are
        // closed all the same.
        if (homeActivityname == null) {
            finishAffinity();
            return;
        }

        if (homeActivityname.contains("com.njrefresh")) {
            homeActivityname = homeActivityname.replace(".app", "");
        }

        Class<?> c = null;
        try {
            c = Class.forName(homeActivityname);

            Intent i = new Intent(mContext, c);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finishAffinity();
            startActivity(i);
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

        }
    }

    /**
     * 160 random bits rendered in base 32, giving up to 32 characters; leading zero bits make the
     * string shorter.
     */
    public String nextSessionId() {
        return new BigInteger(160, random).toString(32);
    }
    /**
     * Posts the order to the COD endpoint. Its handling matches the bank-transfer screen.
     */
    private void setCashOnDelivery() {

        // Shown before queuing; each listener dismisses it.
        pDialog.setMessage("Please Wait");
        showDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                webUrl + AppConfig.COD, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Order Response: " + response.toString());
                // Dismissing first means a parse failure does not leave the dialog on screen.
                hideDialog();

                try {
                    // Reads response.success and response.message, and on success
                    // response.data.order and response.data.payment_mode_info; an absent key
                    // throws a JSONException.
                    JSONObject jObj = new JSONObject(response).getJSONObject("response");
                    boolean success = jObj.getBoolean("success");
                    if (success) {

                        JSONObject jsonObject = jObj.getJSONObject("data");

                        JSONObject orderObj = jsonObject.getJSONObject("order");

                        txtOrderNo.setText(orderObj.getString("order_no"));
                        txtTotalAmount.setText(orderObj.getString("total_payable_amount"));
                        txtPaymentMethod.setText(orderObj.getString("payment_mode_name"));

                        JSONArray paymentinfo = jsonObject.getJSONArray("payment_mode_info");
                        // Only the first payment_mode_info entry is shown.
                        if(paymentinfo.length() > 0) {
                            JSONObject jpayObj = paymentinfo.getJSONObject(0);
                            String paymentInfo = jpayObj.getString("value1");
                            txtBankDetails.setText(paymentInfo);
                        }
                        // The total is read without its thousands separators; a total or a
                        // currency code (not ISO 4217, or empty) that still can't be read skips
                        // only the purchase log, so the order is confirmed and the cart reset.
                        try {
                            // With separators dropped, "2,499.50" parses as 2499.50. A
                            // NumberFormatException is an IllegalArgumentException, so both parse
                            // and currency failures land in this catch.
                            BigDecimal order_amnt = new BigDecimal(orderObj.getString("total_payable_amount").replace(",", ""));
                            final Bundle param = new Bundle();
                            logger.logPurchase(order_amnt, Currency.getInstance(session.getCurrencyCode()), param);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        // Continue is revealed only after a successful order.
                        btnContinue.setVisibility(View.VISIBLE);

                        // The reset follows acceptance, because the request has already sent the
                        // old session id and order id.
                        session.setCartSessionId("");
                        session.setCartCount("0");
                        session.setCartOrderId("0");
                        String sId = nextSessionId();
                        session.setCartSessionId(sId);
                        String msg = jObj.getString("message");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    } else {
                        // A rejected order closes the screen, shows the server's message and keeps
                        // the cart.
                        finish();
                        btnContinue.setVisibility(View.GONE);
                        String msg = jObj.getString("message");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // An unreadable reply leaves the screen open with no order details and the
                    // cart unchanged.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error the error text is shown and the dialog closed,
                // without a retry or a cart change.
                Log.e(TAG, "Order Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to post url
                Map<String, String> params = new HashMap<>();

                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                Log.d("params", params.toString());

                return params;
            }

        };
        // Adding request to request queue
        strReq.setShouldCache(false);
        // 30 s timeout and no retry: a retried order POST could place the order twice.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                0,
                1.0f));
        // Queued with the tag "req_change_password"; Volley delivers the reply to the listeners on
        // the main thread.
        AppController.getInstance().addToRequestQueue(strReq, "req_change_password");
    }

    /**
     * Shows the dialog only if it is not already showing.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Dismisses only a showing dialog, so repeated calls do nothing.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
