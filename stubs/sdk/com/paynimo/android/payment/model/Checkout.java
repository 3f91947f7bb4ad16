// Stand-in for the Paynimo payment SDK (com.paynimo.android.payment), which no registry serves.
// Here it holds the request the app fills in and the response PaymentModesActivity fills in.
// It travels in the "checkoutData" intent extra, so it and its parts are Serializable.
package com.paynimo.android.payment.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Checkout implements Serializable {

    private final RequestPayload merchantRequestPayload = new RequestPayload();
    private final ResponsePayload merchantResponsePayload = new ResponsePayload();

    public void setMerchantIdentifier(String value) {
        merchantRequestPayload.merchantIdentifier = value;
    }

    public void setTransactionIdentifier(String value) {
        merchantRequestPayload.transaction.identifier = value;
    }

    public void setTransactionReference(String value) {
        merchantRequestPayload.transaction.reference = value;
    }

    public void setTransactionType(String value) {
        merchantRequestPayload.transaction.type = value;
    }

    public void setTransactionSubType(String value) {
        merchantRequestPayload.transaction.subType = value;
    }

    public void setTransactionCurrency(String value) {
        merchantRequestPayload.transaction.currency = value;
    }

    public void setTransactionAmount(String value) {
        merchantRequestPayload.transaction.amount = value;
    }

    public void setTransactionDateTime(String value) {
        merchantRequestPayload.transaction.dateTime = value;
    }

    public void setConsumerIdentifier(String value) {
        merchantRequestPayload.consumerIdentifier = value;
    }

    public void setConsumerAccountNo(String value) {
        merchantRequestPayload.consumerAccountNo = value;
    }

    /** Adds one cart line; the eight values are kept in the order given. */
    public void addCartItem(String identifier, String amount, String surchargeAmount, String discountAmount,
                            String sku, String description, String providerIdentifier, String reference) {
        merchantRequestPayload.cartItems.add(new String[]{identifier, amount, surchargeAmount, discountAmount,
                sku, description, providerIdentifier, reference});
    }

    public RequestPayload getMerchantRequestPayload() {
        return merchantRequestPayload;
    }

    public ResponsePayload getMerchantResponsePayload() {
        return merchantResponsePayload;
    }

    public static class RequestPayload implements Serializable {
        private String merchantIdentifier;
        private String consumerIdentifier;
        private String consumerAccountNo;
        private final Transaction transaction = new Transaction();
        private final List<String[]> cartItems = new ArrayList<>();

        public Transaction getTransaction() {
            return transaction;
        }
    }

    public static class Transaction implements Serializable {
        private String identifier;
        private String reference;
        private String type;
        private String subType;
        private String currency;
        private String amount;
        private String dateTime;

        public String getSubType() {
            return subType;
        }
    }

    public static class ResponsePayload implements Serializable {
        private final PaymentMethod paymentMethod = new PaymentMethod();

        public PaymentMethod getPaymentMethod() {
            return paymentMethod;
        }
    }

    public static class PaymentMethod implements Serializable {
        private final PaymentTransaction paymentTransaction = new PaymentTransaction();

        public PaymentTransaction getPaymentTransaction() {
            return paymentTransaction;
        }
    }

    public static class PaymentTransaction implements Serializable {
        // Empty until PaymentModesActivity answers; "0300" means paid.
        private String statusCode = "";

        public String getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(String statusCode) {
            this.statusCode = statusCode;
        }
    }
}
