/*
 * Builds a Paynimo Checkout from the order and customer details in the launching intent, opens the
 * library's payment-modes screen for a result, and routes the user by what comes back. The fields
 * filled in onCreate are read again in onActivityResult, so they carry the order and home-screen
 * details across the round trip. A returned Checkout whose status code is "0300" forwards the
 * transaction and home-screen extras to PaymentGatewayResponseActivity. Other statuses, the error
 * result -2, a cancel, and any exception while reading the result show a toast and close this
 * screen.
 */
package com.almebex.app.lib.payment.paynimo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.paynimo.android.payment.PaymentModesActivity;
import com.paynimo.android.payment.model.Checkout;
import com.almebex.app.lib.R;
import com.almebex.app.lib.payment.PaymentGatewayResponseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PaynimoPaymentActivity extends AppCompatActivity {
    private static final String TAG = PaynimoPaymentActivity.class.getSimpleName();
    Context mContext;
    /**
     * These are filled only when the intent has a "transactionId" extra; otherwise they stay null
     * and are passed to the Checkout as null.
     */
    private String transactionId, transactionAmount, customerName, customerEmail, customerPhone, merchantKey;
    private String transactionType, currencyCode;
    private String webUrl = "", customerId = "", prefName = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paynimo_payment);
        mContext = PaynimoPaymentActivity.this;

        // The home-screen extras are read only when "homeActivity" is present; otherwise webUrl,
        // prefName and customerId keep their "" defaults and are forwarded as "" on success.
        if (getIntent().hasExtra("homeActivity")) {
            webUrl = getIntent().getStringExtra("webUrl");
            prefName = getIntent().getStringExtra("prefName");
            customerId = getIntent().getStringExtra("customerId");
        }

        if (getIntent().hasExtra("transactionId")) {
            transactionId = getIntent().getStringExtra("transactionId");
            transactionAmount = getIntent().getStringExtra("transactionAmount");
            customerName = getIntent().getStringExtra("customerName");
            customerEmail = getIntent().getStringExtra("customerEmail");
            customerPhone = getIntent().getStringExtra("customerPhone");
            merchantKey = getIntent().getStringExtra("merchantKey");
            transactionType = getIntent().getStringExtra("transactionType");
            // Overwrites the customerId read in the homeActivity block whenever both extras are
            // present.
            customerId = getIntent().getStringExtra("customerId");
            currencyCode = getIntent().getStringExtra("currencyCode");
        }

        Checkout checkout = new Checkout();
        checkout.setMerchantIdentifier(merchantKey);
        checkout.setTransactionIdentifier(transactionId);
        checkout.setTransactionReference(transactionId);

        // Type and sub type are fixed values here, whatever the intent carries.
        checkout.setTransactionType("SALE");
        checkout.setTransactionSubType("DEBIT");
        checkout.setTransactionCurrency(currencyCode);

        checkout.setTransactionAmount(transactionAmount);
        Calendar cal = Calendar.getInstance();
        // Only the date is sent, formatted day-month-year with no time part.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String dateStr = sdf.format(cal.getTime());
        checkout.setTransactionDateTime(dateStr);
        checkout.setConsumerIdentifier(customerId);
        checkout.setConsumerAccountNo("");

        // A single cart item carries the whole transaction amount, and every other argument is
        // fixed to zero or empty.
        checkout.addCartItem("FIRST", transactionAmount, "0.0", "0.0", "", "", "", "");

        // Log the request payload in chunks of 1000 characters
        int logLength = 1000;
        // Logcat cuts long messages, so the payload is logged in slices of 1000 characters, length
        // / 1000 + 1 of them. For 2350 characters, i runs 0 to 2, giving 0–1000, 1000–2000 and
        // 2000–2350. For exactly 2000, the last pass has start = end = 2000 and logs an empty
        // string.
        for (int i = 0; i <= checkout.getMerchantRequestPayload().toString().length() / logLength; i++) {
            int start = i * logLength;
            int end = (i + 1) * logLength;
            end = end > checkout.getMerchantRequestPayload().toString().length() ? checkout.getMerchantRequestPayload().toString().length() : end;
            Log.d("Checkout Request Object", checkout.getMerchantRequestPayload().toString().substring(start, end));
        }

        Intent intent = PaymentModesActivity.Factory.getAuthorizationIntent(getApplicationContext(), true);
        PaymentModesActivity.Settings settings = new PaymentModesActivity.Settings();
        // The default Settings and the Checkout travel as serializable extras under the keys the
        // payment screen reads.
        intent.putExtra("settingData", settings);
        intent.putExtra("checkoutData", checkout);
        intent.putExtra("paynimo.payment.publicKey", "1234-6666-6789-56");
        intent.putExtra("paynimo.payment.requestedPaymentMode", "All");
        // The payment screen is opened at the first creation only; a recreated screen gets the
        // result of the one already open.
        if (savedInstanceState == null) {
            startActivityForResult(intent, 7281);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of the request started in onCreate with code 7281 is handled here.
        if (requestCode == 7281) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Result Code :" + RESULT_OK);
                if (data != null) {
                    // The library returns the updated Checkout under the same "checkoutData" key.
                    // Any exception in the getter chain, such as a null nested object, falls to
                    // the catch below, which shows a toast and finishes.
                    try {
                        Checkout checkoutObject = (Checkout) data.getSerializableExtra("checkoutData");
                        Log.d("Checkout Response Obj", checkoutObject.getMerchantResponsePayload().toString());
                        String paymentType = checkoutObject.getMerchantRequestPayload().getTransaction().getSubType();
                        System.out.println("Payment type => " + paymentType);

                        if (checkoutObject.getMerchantResponsePayload().getPaymentMethod().getPaymentTransaction().getStatusCode().equalsIgnoreCase("0300")) {// Denotes Transaction success
                            Intent intent = new Intent(this, PaymentGatewayResponseActivity.class);
                            // Paynimo gives no separate order id here, so transactionId is sent
                            // both as the transaction id and as the order id.
                            intent.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                            intent.putExtra("webUrl", webUrl);
                            intent.putExtra("customerId", customerId);
                            intent.putExtra("prefName", prefName);
                            intent.putExtra("transactionId", transactionId);
                            intent.putExtra("amount", transactionAmount);
                            intent.putExtra("orderId", transactionId);
                            intent.putExtra("mode", "Paynimo");
                            intent.putExtra("desc", "Payment received through Paynimo");
                            startActivity(intent);
                            finish();

                        } else {
                            System.out.println("Bank Error Failure");
                            Log.v("TRANSACTION STATUS=>", "FAILURE");
                            Toast.makeText(getApplicationContext(), "Transaction Status - Failure", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Something went wrong", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                }

            } else if (resultCode == -2) {
                // Error details are shown only when both the code and the description extras
                // exist; the screen closes either way.
                Log.d(TAG, "got an error");
                if (data != null && data.hasExtra("error_code") && data.hasExtra("error_description")) {
                    String errorCode = data.getStringExtra("error_code");
                    String errorDesc = data.getStringExtra("error_description");
                    Toast.makeText(getApplicationContext(), " Got error :" + errorCode + "--- " + errorDesc, Toast.LENGTH_SHORT).show();
                    Log.d(TAG + " Code=>", errorCode);
                    Log.d(TAG + " Desc=>", errorDesc);
                }
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                // RESULT_CANCELED is treated as the user backing out of the payment screen.
                Toast.makeText(getApplicationContext(), "Transaction Aborted by User", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "User pressed back button");
                finish();
            }
        }
    }


}
