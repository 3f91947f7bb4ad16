// Stand-in for the Paytm payment SDK (com.paytm.pgsdk), which no registry serves.
// Here it is the callback interface PaytmPaymentActivity implements; TransactionManager calls
// onTransactionCancel (unpaid) or onTransactionResponse (paid, tests only).
package com.paytm.pgsdk;

import android.os.Bundle;

public interface PaytmPaymentTransactionCallback {
    void onTransactionResponse(Bundle inResponse);

    void someUIErrorOccurred(String inErrorMessage);

    void onTransactionCancel(String inErrorMessage, Bundle inResponse);

    void clientAuthenticationFailed(String inErrorMessage);

    void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl);

    void networkNotAvailable();

    void onErrorProceed(String inErrorMessage);

    void onBackPressedCancelTransaction();
}
