// Stand-in for the Paytm payment SDK (com.paytm.pgsdk), which no registry serves.
// No network here: startTransaction answers "unpaid" by calling onTransactionCancel, unless a test
// has called setResultForTest with a bundle, which then goes to onTransactionResponse. The callback
// is posted to the main Looper, so it arrives after startTransaction returns.
package com.paytm.pgsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class TransactionManager {

    // Null by default: every transaction is cancelled. Tests set the bundle a paid one answers with.
    private static volatile Bundle resultForTest;

    private final PaytmPaymentTransactionCallback callback;

    public TransactionManager(PaytmOrder order, PaytmPaymentTransactionCallback callback) {
        this.callback = callback;
    }

    /** For tests only: the bundle a paid transaction reports, or null for unpaid. */
    public static void setResultForTest(Bundle result) {
        resultForTest = result;
    }

    /**
     * Unlike the Paytm SDK, this stub opens no payment screen and ignores requestCode.
     */
    public void startTransaction(Activity activity, int requestCode) {
        final Bundle paid = resultForTest;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid != null) {
                    callback.onTransactionResponse(paid);
                } else {
                    callback.onTransactionCancel("Paytm is not available here", new Bundle());
                }
            }
        });
    }
}
