// Stand-in for the Paynimo payment SDK (com.paynimo.android.payment), which no registry serves.
// Here the payment screen shows nothing: it finishes at once with RESULT_CANCELED (unpaid), unless
// a test has called setPaidForTest(true), in which case it returns RESULT_OK with the caller's
// "checkoutData" Checkout whose response status code is "0300" (the code the app reads as paid).
package com.paynimo.android.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.paynimo.android.payment.model.Checkout;

import java.io.Serializable;

public class PaymentModesActivity extends Activity {

    // False by default: every payment is cancelled.
    private static volatile boolean paidForTest;

    /** For tests only: true makes the next payments come back paid. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (paidForTest) {
            Checkout checkout = (Checkout) getIntent().getSerializableExtra("checkoutData");
            checkout.getMerchantResponsePayload().getPaymentMethod().getPaymentTransaction().setStatusCode("0300");
            Intent data = new Intent();
            data.putExtra("checkoutData", checkout);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    public static class Factory {
        /** Builds the Intent that opens PaymentModesActivity. */
        public static Intent getAuthorizationIntent(Context context, boolean flag) {
            return new Intent(context, PaymentModesActivity.class);
        }
    }

    /** Settings object the app puts in the "settingData" extra; it carries nothing here. */
    public static class Settings implements Serializable {
    }
}
