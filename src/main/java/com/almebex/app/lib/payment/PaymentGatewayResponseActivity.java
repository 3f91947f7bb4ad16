/*
 * Confirms a payment a gateway has already taken: on creation it posts the gateway's transaction
 * to the store, fills the order number, amount and payment status from the reply, and then leaves
 * through a single exit. Continue, Back and Up all lead to goHome, which starts a fresh cart in
 * the session and opens the home activity named in the launching Intent, finishing the activities
 * below it. The caller supplies everything through Intent extras, including the server base URL,
 * the session preference name and the class name of the home screen.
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
import com.almebex.app.lib.R;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.SessionManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown after a gateway (PayTM, Paynimo) reports a successful payment: it records the payment with
 * the store, which marks the order paid, shows the order, then starts a new cart and leads home as
 * the cash on delivery and bank transfer screens do.
 */
public class PaymentGatewayResponseActivity extends AppCompatActivity {

    private static final String TAG = PaymentGatewayResponseActivity.class.getSimpleName();

    private Context mContext;
    private ProgressDialog pDialog;
    private SessionManager session;
    private TextView txtPaymentStatus, txtOrderNo, txtTotalAmount, txtPaymentMethod, txtBankDetails;
    private Button btnContinue;
    /**
     * Source of the random bits for each new cart session id.
     */
    private SecureRandom random = new SecureRandom();
    /**
     * Filled from Intent extras in onCreate; webUrl is the base that
     * "payment/gateway_response.json" is appended to, so it is expected to end with a slash.
     */
    private String webUrl = "", customerId = "", prefName = "";
    /**
     * Gateway values passed through unchanged as the POST fields in getParams.
     */
    private String transactionId, orderId, amount, mode, desc;

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to the views of
        // this screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_gateway_response);

        mContext = this;

        // Every value is read from the launching Intent; a missing extra arrives as null.
        webUrl = getIntent().getStringExtra("webUrl");
        prefName = getIntent().getStringExtra("prefName");
        customerId = getIntent().getStringExtra("customerId");
        transactionId = getIntent().getStringExtra("transactionId");
        orderId = getIntent().getStringExtra("orderId");
        amount = getIntent().getStringExtra("amount");
        mode = getIntent().getStringExtra("mode");
        desc = getIntent().getStringExtra("desc");

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Order Confirmation");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pDialog = new ProgressDialog(this);
        session = new SessionManager(mContext, prefName);

        txtPaymentStatus = findViewById(R.id.txtPaymentStatus);
        txtOrderNo = findViewById(R.id.txtOrderNo);
        txtTotalAmount = findViewById(R.id.txtTotalAmount);
        txtPaymentMethod = findViewById(R.id.txtPaymentMethod);
        txtBankDetails = findViewById(R.id.txtBankDetails);
        btnContinue = findViewById(R.id.btnContinue);

        // The method and transaction id come from the Intent and show at once; the order fields
        // wait for the server's reply.
        txtPaymentMethod.setText(mode);
        txtBankDetails.setText("Transaction Id: " + transactionId);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });

        // The request is sent during onCreate, so the dialog appears as soon as the screen opens.
        sendGatewayResponse();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through onBackPressed, so it also starts a new cart and goes home
            // rather than returning to the gateway.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The payment is made, so Back does not return to the gateway: it starts a new cart and goes
     * home.
     */
    @Override
    public void onBackPressed() {
        goHome();
    }

    /**
     * Resets the cart count and order id to "0" and stores a new random session id. For example,
     * 160 random bits written in base 32 (5 bits per digit) give an id of at most 32 characters.
     */
    private void newCartSession() {
        session.setCartSessionId("");
        session.setCartCount("0");
        session.setCartOrderId("0");
        session.setCartSessionId(new BigInteger(160, random).toString(32));
    }

    private void goHome() {
        // A new cart is started on every exit, including after a successful reply that already
        // started one.
        newCartSession();
        try {
            // The "homeActivity" extra holds a fully qualified class name; if no such class
            // exists, the stack trace is printed and this screen stays open.
            Class<?> c = Class.forName(getIntent().getStringExtra("homeActivity"));
            Intent i = new Intent(mContext, c);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Finishes this activity and the ones below it in the task before opening home, so
            // Back from home does not return to checkout.
            finishAffinity();
            startActivity(i);
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the gateway's transaction against the order; the store marks the order paid.
     */
    private void sendGatewayResponse() {
        pDialog.setMessage("Please Wait");
        showDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                webUrl + "payment/gateway_response.json", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Gateway Response: " + response);
                hideDialog();
                try {
                    // Expects a reply of the form {"response": {"success", "message", "data":
                    // {"order_no", "amount", "payment_status"}}}; a missing key throws a
                    // JSONException and is shown as a toast.
                    JSONObject jObj = new JSONObject(response).getJSONObject("response");
                    boolean success = jObj.getBoolean("success");
                    String msg = jObj.getString("message");
                    if (success) {
                        JSONObject data = jObj.getJSONObject("data");
                        txtOrderNo.setText(data.getString("order_no"));
                        txtTotalAmount.setText(data.getString("amount"));
                        txtPaymentStatus.setText(data.getString("payment_status"));
                        newCartSession();
                    } else {
                        // On failure the server's message takes the place of the payment status.
                        txtPaymentStatus.setText(msg);
                    }
                    // Continue appears only once the server has answered, whether the payment was
                    // recorded or not.
                    btnContinue.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Gateway Response Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
                hideDialog();
                // A network failure also shows Continue, so the user can leave without a recorded
                // confirmation.
                btnContinue.setVisibility(View.VISIBLE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("order_id", orderId);
                params.put("transaction_id", transactionId);
                params.put("amount", amount);
                params.put("mode", mode);
                params.put("desc", desc);
                params.put("customer_id", customerId);
                Log.d("params", params.toString());
                return params;
            }
        };
        strReq.setShouldCache(false);
        // 30 s timeout with one retry; with a multiplier of 1.0 Volley doubles the timeout for the
        // retry, to 60 s.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(strReq, "req_change_password");
    }

    /**
     * The checks keep a repeated call from showing the dialog twice or dismissing one that is not
     * showing.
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
