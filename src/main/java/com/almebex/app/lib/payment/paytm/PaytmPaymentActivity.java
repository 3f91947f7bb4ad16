/*
 * Runs a Paytm payment in two stages. First, the cart's session, order and currency ids are posted
 * to the app server at webUrl, whose JSON reply carries an order id, merchant id, transaction
 * token, amount and callback URL. These go to the Paytm All-in-One SDK's TransactionManager. The
 * outcome comes back either through the SDK callback into handlePayTmTransactionResponse or as an
 * activity result under PAYTM_RESPONSE_CODE. Both paths read a STATUS field and, on TXN_SUCCESS,
 * call redirectToPaymentResponseScreen, which opens PaymentGatewayResponseActivity. Failures are
 * reported with a toast, and each SDK failure callback also closes the screen.
 */
package com.almebex.app.lib.payment.paytm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.paytm.pgsdk.TransactionManager;
import com.almebex.app.lib.R;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.ConnectivityReceiver;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.payment.PaymentGatewayResponseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaytmPaymentActivity extends AppCompatActivity {
    private static final String TAG = PaytmPaymentActivity.class.getSimpleName();
    /**
     * Request code handed to startTransaction; onActivityResult handles a result only when its
     * request code matches this value.
     */
    private static final int PAYTM_RESPONSE_CODE = 144992;
    /**
     * These stay "" when the intent has no "homeActivity" extra. In that case the server request
     * goes to the bare relative path, and SessionManager is built with an empty preference name.
     */
    private String webUrl = "", customerId = "", prefName = "";
    private SessionManager session;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paytm_payment);

        // Must run before the SessionManager is created, because prefName selects which stored
        // preferences supply the session, order and currency ids.
        if (getIntent().hasExtra("homeActivity")) {
            webUrl = getIntent().getStringExtra("webUrl");
            prefName = getIntent().getStringExtra("prefName");
            customerId = getIntent().getStringExtra("customerId");
        }

        // Session manager
        session = new SessionManager(this, prefName);
        pDialog = new ProgressDialog(this);
        // The payment is requested once, at the first start: not again on each resume (e.g. back
        // from the gateway's screen), nor when the screen is recreated.
        if (savedInstanceState == null) {
            // Starts the flow by checking connectivity. It either sends the server request or
            // shows the retry dialog.
            checkConnection();
        }
    }

    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        if (isConnected) {
            getPayTmDataFromNewAPI();
        } else {
            //internet not connected, show dialog to try again
            displayDialog();
        }
    }

    /**
     * The dialog cannot be cancelled, so it stays until "Try Again" is pressed, and each press
     * runs the whole connectivity check again.
     */
    private void displayDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.network_title);
        alertDialogBuilder.setMessage(R.string.network_message).setCancelable(false)
                .setPositiveButton("Try Again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                checkConnection();
                            }
                        }
                );

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Request for PayTM Transaction data V2
     */
    private void getPayTmDataFromNewAPI() {
        // The progress dialog stays up until the server replies or the request fails.
        pDialog.setMessage("Please Wait");
        showDialog();

        StringRequest payTmRequest = new StringRequest(Request.Method.POST,
                webUrl + "payment/paytm/rest_payment_request_v2.json", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Paytm Response: " + response);
                // The dialog is hidden before parsing so that it never stays over a toast or over
                // the SDK's payment screen.
                hideDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject jResObj = jObj.getJSONObject("response");
                    // Expected reply shape: {"response": {"success": bool, "data": {...}}}, with
                    // "message" instead of "data" on failure. A missing key throws JSONException,
                    // which ends in a toast and onBackPressed.
                    boolean success = jResObj.getBoolean("success");
                    if (success) {
                        JSONObject jTransObj = jResObj.getJSONObject("data");
                        Log.e(TAG, "PayTm Data with new API." + jTransObj.toString());

                        String orderId = jTransObj.getString("ORDER_ID");
                        String paytmMID = jTransObj.getString("MID");
                        String txnToken = jTransObj.getString("TXN_TOKEN");
                        String txnAmount = jTransObj.getString("TXN_AMOUNT");
                        String callbackUrl = jTransObj.getString("CALLBACK_URL");
                        // All five values are required; if any is missing, getString throws and
                        // the SDK is never started.
                        performPayTmTransactionWithAllInOneSDK(orderId, paytmMID, txnToken, txnAmount, callbackUrl);
                    } else {
                        String message = jResObj.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        // This class does not override onBackPressed, so the default back handling
                        // leaves this screen after the server's message is shown.
                        onBackPressed();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    onBackPressed();
                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error is only logged and shown as a toast after the dialog
                // is hidden.
                Log.e(TAG, "PayTm Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            /**
             * Passing the request parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                // customer_id comes from the intent, while the session, order and currency ids
                // come from the SessionManager opened with prefName.
                Map<String, String> params = new HashMap<String, String>();

                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                Log.d("params", params.toString());
                return params;
            }

        };
        // Adding request to request queue
        payTmRequest.setShouldCache(false);
        // Caching is turned off above, so each payment request reaches the server. The request
        // joins the app-wide queue under the tag "req_change_password".
        AppController.getInstance().addToRequestQueue(payTmRequest, "req_change_password");
    }

    /**
     * Show Dialog Utility
     */
    private void showDialog() {
        // The isShowing check lets showDialog be called again without showing the dialog twice.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Hide Dialog Utility
     */
    private void hideDialog() {
        // The isShowing check lets hideDialog run from both the success and error listeners
        // without failing when the dialog is already gone.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Start the PayTm transaction with the callback handler
     */
    private void performPayTmTransactionWithAllInOneSDK(String orderId, String mid, String token, String amount, String callbackUrl) {
        // PaytmOrder takes the server values in this order: order id, merchant id, token, amount,
        // callback URL.
        PaytmOrder paytmOrder = new PaytmOrder(orderId, mid, token, amount, callbackUrl);
        TransactionManager transactionManager = new TransactionManager(
                paytmOrder, new PaytmPaymentTransactionCallback() {

            @Override
            public void onTransactionResponse(Bundle inResponse) {
                // Both a successful and a failed payment arrive here; the STATUS field in the
                // bundle decides which.
                handlePayTmTransactionResponse(inResponse);
            }

            @Override
            public void someUIErrorOccurred(String inErrorMessage) {
                Log.e(TAG, "PayTm payment, some UI error occurred.");
                Toast.makeText(PaytmPaymentActivity.this, "PayTm transaction is failed." +
                        " Some UI error occured!!", Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                Toast.makeText(getBaseContext(), "PayTm Transaction Failed", Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void clientAuthenticationFailed(String inErrorMessage) {
                Log.e(TAG, "PayTm payment client authentication failed.");
                Toast.makeText(PaytmPaymentActivity.this, "PayTm transaction is failed." +
                        " Authentication failed!!", Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {
                Log.e(TAG, "PayTm payment, Error in loading webPage.");
                Toast.makeText(PaytmPaymentActivity.this, "PayTm transaction is failed." +
                        " webpage is not available.", Toast.LENGTH_LONG).show();
                finish();
            }


            @Override
            public void networkNotAvailable() {
                Log.e(TAG, "PayTm payment failed, as network is not available.");
                Toast.makeText(PaytmPaymentActivity.this, "PayTm transaction is failed." +
                        " Network not available!!", Toast.LENGTH_LONG).show();
                finish();
            }


            @Override
            public void onErrorProceed(String inErrorMessage) {

                Log.e(TAG, "PayTm payment failed, received error as: " + inErrorMessage);
                Toast.makeText(PaytmPaymentActivity.this, "PayTm transaction is failed." +
                        " received error: " + inErrorMessage, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onBackPressedCancelTransaction() {
                Toast.makeText(getBaseContext(), "PayTm Transaction is cancelled.", Toast.LENGTH_LONG).show();
                finish();
            }

        });

        // A result returned to this activity under PAYTM_RESPONSE_CODE is handled in
        // onActivityResult, alongside the callbacks above.
        transactionManager.startTransaction(this, PAYTM_RESPONSE_CODE);

    }

    /**
     * Handle transaction response
     *
     * @param inResponse
     */
    private void handlePayTmTransactionResponse(Bundle inResponse) {
        try {
            if (inResponse != null) {
                Log.v(TAG, "PayTm (onTransactionResponse) : " + inResponse.toString());

                // Each bundle entry is copied into a JSONObject through JSONObject.wrap. The
                // "response" entry is then read as text and parsed again as JSON. Without that
                // entry, getString throws and the internal-error toast is shown.
                JSONObject jsonResponse = new JSONObject();
                for (String key : inResponse.keySet()) {
                    jsonResponse.put(key, JSONObject.wrap(inResponse.get(key)));
                }
                JSONObject jsonData = new JSONObject(jsonResponse.getString("response"));
                String status = jsonData.getString("STATUS");

                // The comparison ignores case, so "txn_success" also counts as success. Any other
                // status, empty included, shows a failure toast and finishes.
                if (!TextUtils.isEmpty(status) && status.equalsIgnoreCase("TXN_SUCCESS")) {
                    String txnId = jsonData.getString("TXNID");
                    String orderId = jsonData.getString("ORDERID");
                    String amount = jsonData.getString("TXNAMOUNT");
                    redirectToPaymentResponseScreen(txnId, orderId, amount);
                } else {
                    Toast.makeText(getBaseContext(), "PayTm Transaction Failed ", Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                Log.e(TAG, "PayTm payment failed, as no response received from PayTm.");
                Toast.makeText(this, "PayTm transaction is failed." +
                        " Internal Error!!", Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (JSONException jse) {
            Log.e(TAG, "Unable to parse the PayTm payment response.");
            Toast.makeText(this, "PayTm transaction is failed." +
                    " Internal Error!!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Helper method for redirecting customer to payment response page.
     */
    private void redirectToPaymentResponseScreen(String transactionId, String orderId, String amount) {
        // The home-screen extras received at start are forwarded unchanged, so the response screen
        // can return to the same home screen, URL and preferences.
        Intent intent = new Intent(this, PaymentGatewayResponseActivity.class);
        intent.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
        intent.putExtra("webUrl", webUrl);
        intent.putExtra("customerId", customerId);
        intent.putExtra("prefName", prefName);
        intent.putExtra("transactionId", transactionId);
        intent.putExtra("orderId", orderId);
        intent.putExtra("amount", amount);
        intent.putExtra("mode", "PayTM");
        intent.putExtra("desc", "Payment received through PayTM");
        startActivity(intent);
        // Finishing here removes the payment screen from the back stack, so Back from the response
        // screen does not reopen it.
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This path reads the same STATUS, TXNID, ORDERID and TXNAMOUNT fields as
        // handlePayTmTransactionResponse. Here they come from the "response" extra text, not from
        // a bundle.
        if (requestCode == PAYTM_RESPONSE_CODE) {
            if (data != null) {
                String response = data.getStringExtra("response");
                // An empty or missing "response" extra is treated as an internal failure. The
                // toast is shown and the screen is closed.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        String status = jsonResponse.getString("STATUS");

                        if (!TextUtils.isEmpty(status) && status.equalsIgnoreCase("TXN_SUCCESS")) {
                            String txnId = jsonResponse.getString("TXNID");
                            String orderId = jsonResponse.getString("ORDERID");
                            String amount = jsonResponse.getString("TXNAMOUNT");
                            redirectToPaymentResponseScreen(txnId, orderId, amount);
                        } else {
                            Toast.makeText(this, "PayTm transaction is failed.", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "PayTm transaction is failed." +
                                " Internal Error!!", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    Log.e(TAG, "Received PayTm transaction response as null.");
                    Toast.makeText(this, "PayTm transaction is failed." +
                            " Internal Error!!", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }
}
