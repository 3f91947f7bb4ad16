// Stand-in for the Paytm payment SDK (com.paytm.pgsdk), which no registry serves.
// Here it is only the order object the app hands to TransactionManager; nothing is sent, so the
// stand-in keeps none of its details.
package com.paytm.pgsdk;

public class PaytmOrder {
    public PaytmOrder(String orderId, String mid, String txnToken, String amount, String callbackUrl) {
    }
}
