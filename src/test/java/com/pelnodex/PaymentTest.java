/*
 * Drives each payment screen against the shared server data. setUp adds a customer with unique ids
 * and points the session's cart at them. Each test writes a cart order with the chosen store
 * payment mode, builds the screen with the extras the checkout passes, waits for the answer, then
 * checks both the screen's text and the order's fields in the server data. tearDown puts product
 * 1's variants back, removes the order and the customer, and resets the Paytm and Paynimo result
 * switches that decide whether a gateway payment succeeds.
 */
package com.pelnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.almebex.app.lib.R;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.payment.BankTransferActivity;
import com.almebex.app.lib.payment.CashonDeliveryActivity;
import com.almebex.app.lib.payment.PaymentGatewayResponseActivity;
import com.almebex.app.lib.payment.paynimo.PaynimoPaymentActivity;
import com.almebex.app.lib.payment.paytm.PaytmPaymentActivity;
import com.android.volley.RequestQueue;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.paynimo.android.payment.PaymentModesActivity;
import com.paytm.pgsdk.TransactionManager;
import com.pelnodex.app.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The payment screens against the server stand-in, each on a cart left as the checkout leaves it
 * (address and payment mode chosen): cash on delivery and bank transfer place the order and start
 * a new cart; Paytm and Paynimo leave the order unpaid unless the test sets their stand-in paid, in
 * which case the payment is recorded and the order is marked paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends AppTestSupport {

    // 2 x Assam Black Tea (225.00 net) = 450.00, + 50.00 shipping, + 5 % tax 22.50.
    private static final String TOTAL = "522.50";

    /**
     * Uses the same preferences file as the app, so the currency and cart values set here are what
     * the payment screens read.
     */
    private SessionManager session;
    /**
     * All three ids come from one nanoTime value per test, so runs don't share ids in the server
     * data. The leading 9 and 8 keep the customer id and order id distinct.
     */
    private String customerId, orderId, sessionId;
    /**
     * The cart order this test added, kept so tearDown removes that same object; it stays null for
     * tests that never call checkoutCart.
     */
    private JsonObject order;
    /**
     * A deep copy, so whatever happens to the live variant objects during the test leaves this
     * snapshot unchanged for tearDown.
     */
    private JsonElement stock;

    @Before
    public void setUp() {
        session = new SessionManager(RuntimeEnvironment.getApplication(), AppConfig.PREF_NAME);
        // The last nine digits of nanoTime, e.g. 123456789, give customer 9123456789, order
        // 8123456789 and session paytest123456789.
        long n = System.nanoTime() % 1000000000L;
        customerId = "9" + n;
        orderId = "8" + n;
        sessionId = "paytest" + n;
        // In this class the server's data is only read or changed while holding the server's
        // monitor, as here, in tearDown, checkoutCart and orderField.
        synchronized (server) {
            JsonObject data = server.getData();
            stock = product1().get("variants").deepCopy();
            // The customer starts with no addresses, wishlist or reward points; checkoutCart gives
            // the order's address inline instead.
            data.getAsJsonArray("customers").add(JsonParser.parseString("{\"id\":\"" + customerId
                    + "\",\"first_name\":\"Pay\",\"last_name\":\"Test\",\"email\":\"pay" + n + "@example.com\","
                    + "\"reward_points\":0,\"wishlist\":[],\"addresses\":[]}"));
        }
        // Currency 1 with code INR matches the order's currency_id. The cart ids point at the
        // order checkoutCart will add, and the count of 1 is what assertNewCart later expects to
        // fall to "0".
        session.setCurrencyId("1");
        session.setCurrencyCode("INR");
        session.setCartSessionId(sessionId);
        session.setCartOrderId(orderId);
        session.setCartCount("1");
    }

    @After
    public void tearDown() {
        // Runs even when a test fails midway, so a paid result set by one test cannot carry over
        // into the next.
        TransactionManager.setResultForTest(null);
        PaymentModesActivity.setPaidForTest(false);
        synchronized (server) {
            // add with an existing key replaces that member, so this puts the saved variants back
            // in place.
            product1().add("variants", stock);
            server.getData().getAsJsonArray("orders").remove(order);
            JsonArray customers = server.getData().getAsJsonArray("customers");
            // Walks backwards so that removing an entry does not shift the ones still to be
            // checked; every entry with the id is removed, not just the first.
            for (int i = customers.size() - 1; i >= 0; i--) {
                if (customers.get(i).getAsJsonObject().get("id").getAsString().equals(customerId)) customers.remove(i);
            }
        }
    }

    /**
     * Returns the live object held in the server's data, so changes made through it change the
     * server's data; both callers hold the server's monitor.
     */
    private JsonObject product1() {
        for (JsonElement p : server.getData().getAsJsonArray("products")) {
            if (p.getAsJsonObject().get("id").getAsString().equals("1")) return p.getAsJsonObject();
        }
        throw new AssertionError("no product 1");
    }

    /** The customer's cart with the delivery address and the store payment mode chosen. */
    private void checkoutCart(String storePaymentModeId) {
        // The order has one line of two units of variant 11 of product 1, status cart, shipping
        // option 1, delivery mode 1 and the given store payment mode. The tests pass 1 for bank
        // transfer, 2 for cash on delivery, 3 for Paytm and 4 for Paynimo.
        order = JsonParser.parseString("{\"id\":\"" + orderId + "\",\"session_id\":\"" + sessionId
                + "\",\"customer_id\":\"" + customerId + "\",\"currency_id\":\"1\",\"status\":\"cart\","
                + "\"lines\":[{\"id\":\"L" + orderId + "\",\"product_id\":\"1\",\"variant_id\":\"11\",\"quantity\":2,\"addons\":[]}],"
                + "\"coupon_code\":\"\",\"gift_voucher_code\":\"\",\"reward_points\":0,\"shipping_option_id\":\"1\","
                + "\"delivery_mode_id\":\"1\",\"store_payment_mode_id\":\"" + storePaymentModeId + "\","
                + "\"address\":{\"shipping_first_name\":\"Pay\",\"shipping_phone\":\"9876543210\","
                + "\"shipping_address\":\"1 Link Road\",\"shipping_zip\":\"400053\"}}").getAsJsonObject();
        synchronized (server) {
            server.getData().getAsJsonArray("orders").add(order);
        }
    }

    /**
     * Reads from the order object held in the server's data, under its monitor. A missing field
     * reads as the empty string, so a payment status not yet set compares unequal to "Paid".
     */
    private String orderField(String key) {
        synchronized (server) {
            return order.has(key) ? order.get(key).getAsString() : "";
        }
    }

    /** The extras the checkout's review screen gives every payment screen. */
    private Intent paymentIntent(Class<?> screen) {
        // The library screens receive the app's home activity class, server URL and preference
        // file name through these extras, plus the customer created in setUp.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("homeActivity", "com.pelnodex.activity.HomeActivity");
        intent.putExtra("webUrl", AppConfig.WEB_URL);
        intent.putExtra("prefName", AppConfig.PREF_NAME);
        intent.putExtra("customerId", customerId);
        return intent;
    }

    private Intent paynimoIntent() {
        Intent intent = paymentIntent(PaynimoPaymentActivity.class);
        // The order id doubles as the transaction id and TOTAL as the amount; assertRecordedPaid
        // expects both back on the response screen.
        intent.putExtra("transactionId", orderId);
        intent.putExtra("transactionAmount", TOTAL);
        intent.putExtra("customerName", "Pay Test");
        intent.putExtra("customerEmail", "pay@example.com");
        intent.putExtra("customerPhone", "9876543210");
        intent.putExtra("merchantKey", "T123456");
        intent.putExtra("transactionType", "SALE");
        intent.putExtra("currencyCode", "INR");
        return intent;
    }

    /**
     * A new cart means a non-empty session id that differs from the one setUp set, with the order
     * id and count both back at "0".
     */
    private void assertNewCart() {
        assertNotEquals(sessionId, session.getCartSessionId());
        assertTrue(session.getCartSessionId().length() > 0);
        assertEquals("0", session.getCartOrderId());
        assertEquals("0", session.getCartCount());
    }

    /** Records the payment from the gateway's redirect: the order becomes paid and a new cart starts. */
    private void assertRecordedPaid(Activity gateway) {
        // A paid gateway hands over by starting PaymentGatewayResponseActivity. That screen is
        // built from the captured intent and waited on until it shows an order number.
        Intent next = shadowOf(gateway).getNextStartedActivity();
        assertEquals(PaymentGatewayResponseActivity.class.getName(), next.getComponent().getClassName());
        PaymentGatewayResponseActivity response = Robolectric.buildActivity(PaymentGatewayResponseActivity.class, next).setup().get();
        waitUntil("the payment record", () -> !text(response, R.id.txtOrderNo).isEmpty());
        // Order numbers show as PX followed by the order id, e.g. PX8123456789.
        assertEquals("PX" + orderId, text(response, R.id.txtOrderNo));
        assertEquals(TOTAL, text(response, R.id.txtTotalAmount));
        assertEquals("Paid", text(response, R.id.txtPaymentStatus));
        assertEquals("Paid", orderField("payment_status"));
        assertNewCart();
    }

    @Test
    public void cashOnDeliveryPlacesTheOrderAndStartsANewCart() {
        // Store payment mode 2 is the one whose screen reads Cash on Delivery.
        checkoutCart("2");
        CashonDeliveryActivity cod = Robolectric.buildActivity(CashonDeliveryActivity.class,
                paymentIntent(CashonDeliveryActivity.class)).setup().get();
        // An empty order number means no answer has arrived yet, so the first non-empty value ends
        // the wait.
        waitUntil("the order", () -> !text(cod, R.id.txtOrderNo).isEmpty());

        assertEquals("PX" + orderId, text(cod, R.id.txtOrderNo));
        assertEquals(TOTAL, text(cod, R.id.txtTotalAmount));
        assertEquals("Cash on Delivery", text(cod, R.id.txtPaymentMethod));
        // Cash on delivery places the order but leaves its payment Pending.
        assertEquals("placed", orderField("status"));
        assertEquals("Pending", orderField("payment_status"));
        assertNewCart();
    }

    @Test
    public void bankTransferPlacesTheOrderAndShowsTheBankDetails() {
        checkoutCart("1");
        BankTransferActivity bank = Robolectric.buildActivity(BankTransferActivity.class,
                paymentIntent(BankTransferActivity.class)).setup().get();
        waitUntil("the order", () -> !text(bank, R.id.txtOrderNo).isEmpty());

        assertEquals("Bank Transfer", text(bank, R.id.txtPaymentMethod));
        // Only the IFSC part of the bank details text is checked.
        assertTrue(text(bank, R.id.txtBankDetails).contains("IFSC DEMO0000123"));
        assertEquals("placed", orderField("status"));
        assertNewCart();
    }

    @Test
    public void recreatedCashOnDeliveryScreenShowsTheOrderWithoutPostingItAgain() {
        checkoutCart("2");
        assertRecreatedScreenKeepsTheOrder(Robolectric.buildActivity(CashonDeliveryActivity.class,
                paymentIntent(CashonDeliveryActivity.class)).setup());
    }

    @Test
    public void recreatedBankTransferScreenShowsTheOrderWithoutPostingItAgain() {
        checkoutCart("1");
        assertRecreatedScreenKeepsTheOrder(Robolectric.buildActivity(BankTransferActivity.class,
                paymentIntent(BankTransferActivity.class)).setup());
    }

    /** A rotation after the order was placed: the screen keeps showing it and sends nothing. */
    private void assertRecreatedScreenKeepsTheOrder(ActivityController<? extends Activity> controller) {
        waitUntil("the order", () -> !text(controller.get(), R.id.txtOrderNo).isEmpty());
        // recreate runs inside queued, and a result of size zero is the "sends nothing" check for
        // the rotated screen.
        assertEquals(0, queued(controller::recreate).size());
        Activity screen = controller.get();
        assertEquals("PX" + orderId, text(screen, R.id.txtOrderNo));
        assertEquals(TOTAL, text(screen, R.id.txtTotalAmount));
        // The continue button stays visible after recreation, so the user can still leave the
        // screen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnContinue).getVisibility());
        assertNewCart();
    }

    @Test
    public void orderIsConfirmedWhenTheStoreCurrencyCodeIsEmpty() {
        checkoutCart("2");
        // An empty currency code in the session must not stop the confirmation from showing.
        session.setCurrencyCode("");
        CashonDeliveryActivity cod = Robolectric.buildActivity(CashonDeliveryActivity.class,
                paymentIntent(CashonDeliveryActivity.class)).setup().get();
        waitUntil("the order", () -> !text(cod, R.id.txtOrderNo).isEmpty());
        assertEquals(View.VISIBLE, cod.findViewById(R.id.btnContinue).getVisibility());
        assertNewCart();
    }

    @Test
    public void orderIsConfirmedWhenTheStoreCurrencyCodeIsNotIso() {
        checkoutCart("1");
        // "Rs." is not an ISO 4217 currency code; the order must still be confirmed.
        session.setCurrencyCode("Rs.");
        BankTransferActivity bank = Robolectric.buildActivity(BankTransferActivity.class,
                paymentIntent(BankTransferActivity.class)).setup().get();
        waitUntil("the order", () -> !text(bank, R.id.txtOrderNo).isEmpty());
        assertEquals(View.VISIBLE, bank.findViewById(R.id.btnContinue).getVisibility());
        assertNewCart();
    }

    @Test
    public void backWithoutAHomeScreenClosesTheOrderScreen() {
        // A bare intent without the checkout's extras makes the order post fail with a toast. With
        // no home activity named, back must then simply finish the screen.
        CashonDeliveryActivity cod = Robolectric.buildActivity(CashonDeliveryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CashonDeliveryActivity.class)).setup().get();
        waitUntil("the failed post", () -> ShadowToast.shownToastCount() > 0);
        cod.onBackPressed();
        assertTrue(cod.isFinishing());
    }

    @Test
    public void paytmPaymentIsRequestedOnceWhenTheScreenResumesAgain() {
        checkoutCart("3");
        ActivityController<PaytmPaymentActivity> controller = Robolectric.buildActivity(PaytmPaymentActivity.class,
                paymentIntent(PaytmPaymentActivity.class));
        // Back from the gateway's screen, or any other interruption, before its answer.
        assertEquals(1, queued(() -> controller.setup().pause().resume()).size());
        // The screen finishing shows that the Paytm result, paid or not, has been handled.
        waitUntil("the Paytm answer", controller.get()::isFinishing);
    }

    @Test
    public void unpaidPaytmPaymentLeavesTheOrderUnpaid() {
        checkoutCart("3");
        PaytmPaymentActivity paytm = Robolectric.buildActivity(PaytmPaymentActivity.class,
                paymentIntent(PaytmPaymentActivity.class)).setup().get();
        waitUntil("the Paytm answer", paytm::isFinishing);

        // With no result set through setResultForTest, the transaction ends as failed. The screen
        // only toasts and starts nothing, and the order stays placed but Unpaid while the old cart
        // is kept.
        assertEquals("PayTm Transaction Failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(paytm).getNextStartedActivity());
        assertEquals("placed", orderField("status"));
        assertEquals("Unpaid", orderField("payment_status"));
        assertEquals(sessionId, session.getCartSessionId());
    }

    @Test
    public void paidPaytmPaymentMarksTheOrderPaid() throws Exception {
        checkoutCart("3");
        Bundle paid = new Bundle();
        // The success response carries STATUS TXN_SUCCESS, a transaction id, the PX order number
        // and the same amount as TOTAL.
        paid.putString("response", new JSONObject().put("STATUS", "TXN_SUCCESS").put("TXNID", "PTM" + orderId)
                .put("ORDERID", "PX" + orderId).put("TXNAMOUNT", TOTAL).toString());
        TransactionManager.setResultForTest(paid);

        PaytmPaymentActivity paytm = Robolectric.buildActivity(PaytmPaymentActivity.class,
                paymentIntent(PaytmPaymentActivity.class)).setup().get();
        waitUntil("the Paytm answer", paytm::isFinishing);
        // The order is still Unpaid when the Paytm screen finishes; it turns Paid only once the
        // response screen has run, in assertRecordedPaid.
        assertEquals("Unpaid", orderField("payment_status"));

        assertRecordedPaid(paytm);
    }

    @Test
    public void unpaidPaynimoPaymentLeavesTheOrderUnpaid() {
        checkoutCart("4");
        PaynimoPaymentActivity paynimo = Robolectric.buildActivity(PaynimoPaymentActivity.class, paynimoIntent()).setup().get();
        answerPaynimo(paynimo);

        assertTrue(paynimo.isFinishing());
        assertEquals("Transaction Aborted by User", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(paynimo).getNextStartedActivity());
        // Only that the order is not Paid is checked, not a particular status.
        assertNotEquals("Paid", orderField("payment_status"));
        assertEquals(sessionId, session.getCartSessionId());
    }

    @Test
    public void paidPaynimoPaymentMarksTheOrderPaid() {
        checkoutCart("4");
        // Makes the Paynimo payment modes screen return a paid result.
        PaymentModesActivity.setPaidForTest(true);
        PaynimoPaymentActivity paynimo = Robolectric.buildActivity(PaynimoPaymentActivity.class, paynimoIntent()).setup().get();
        answerPaynimo(paynimo);

        assertRecordedPaid(paynimo);
    }

    @Test
    public void recreatedPaynimoScreenOpensNoSecondPaymentAndAnErrorWithoutDetailsClosesIt() {
        ActivityController<PaynimoPaymentActivity> controller =
                Robolectric.buildActivity(PaynimoPaymentActivity.class, paynimoIntent()).setup();
        // The payment request made on the first launch is kept, so its result can be delivered to
        // the recreated screen later.
        ShadowActivity.IntentForResult asked = shadowOf(controller.get()).getNextStartedActivityForResult();
        PaynimoPaymentActivity paynimo = controller.recreate().get();
        // The recreated screen must not start the payment modes screen a second time.
        assertNull(shadowOf(paynimo).getNextStartedActivityForResult());

        // Result code -2 with no data intent is an error without details, and it must close the
        // screen.
        shadowOf(paynimo).receiveResult(asked.intent, -2, null);
        assertTrue(paynimo.isFinishing());
    }

    /** Runs the Paynimo payment screen the app asked for and hands its result back. */
    private static void answerPaynimo(PaynimoPaymentActivity paynimo) {
        // The screen must have been started for result with request code 7281.
        ShadowActivity.IntentForResult asked = shadowOf(paynimo).getNextStartedActivityForResult();
        assertEquals(7281, asked.requestCode);
        // startActivityForResult is also recorded as a plain started activity. Consuming it here
        // leaves later getNextStartedActivity checks to see only what the result causes.
        shadowOf(paynimo).getNextStartedActivity();
        // Only create runs, and the modes screen's result is read from its shadow right after.
        // That result is then delivered to the payment screen as if the modes screen had returned.
        PaymentModesActivity modes = Robolectric.buildActivity(PaymentModesActivity.class, asked.intent).create().get();
        shadowOf(paynimo).receiveResult(asked.intent, shadowOf(modes).getResultCode(), shadowOf(modes).getResultIntent());
    }
}
