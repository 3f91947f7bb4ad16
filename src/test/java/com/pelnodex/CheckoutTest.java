/*
 * Walks the checkout screens, from delivery type through address, payment options and review to
 * the payment screen, against the in-process store server, and checks the totals and what each
 * step passes on. Before each test the session is logged in as customer 1 with the currency and
 * voucher settings the screens read, and a fresh cart is made on the server by posting add_cart
 * directly over HTTP, its order id stored in the session. Screens are built with configIntent's
 * extras and chained by taking each started intent with next(). Tests that change the server's
 * data, the session or a static url put it back in a finally block.
 */
package com.pelnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.checkout.CheckoutAddressActivity;
import com.almebex.app.lib.checkout.CheckoutPaymentActivity;
import com.almebex.app.lib.checkout.CheckoutReviewActivity;
import com.almebex.app.lib.checkout.CheckoutTypeActivity;
import com.almebex.app.lib.checkout.CheckoutUpdateAddressActivity;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.payment.CashonDeliveryActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelnodex.app.AppConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

/**
 * Checkout of the demo customer's cart (2 x Filter Coffee 500g at 300: sub total 600, shipping 50,
 * tax 5%): delivery type, address, payment options with coupon, points and voucher, and the review.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends AppTestSupport {

    private Context app;
    private SessionManager session;

    @Before
    public void logInWithCart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        session = new SessionManager(app, AppConfig.PREF_NAME);
        // What store/start and login leave in the session and the local user table.
        session.setCurrencyId("1");
        session.setCurrencyCode("INR");
        session.setConversionRate("1");
        session.setCurrencyValueFormat("2");
        session.setLanguageId("1");
        // Turns on the gift voucher option that
        // giftVoucherAppliesAndComesOffAndAnEmptyOneIsRefused uses.
        session.setGiftVoucherEnable(true);
        session.setLogin(true);
        SQLiteHandler db = new SQLiteHandler(app, AppConfig.DB_NAME);
        // The local user table is emptied first, so user 1 is its only row.
        db.deleteUsers();
        db.addUser("1", "Demo Customer", "demo@example.com");

        // A fresh cart session, filled by the app's add_cart request.
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        // A random session id without dashes gives every test an empty cart of its own on the
        // server.
        session.setCartSessionId(sessionId);
        // The add_cart form: product 3, variant 31, quantity 2, as guest order 0, with the web url
        // url-encoded.
        String form = "controller=cart&action=add_cart&store_domain_name=" + AppConfig.DOMAIN + "&store_website_url="
                + URLEncoder.encode(AppConfig.WEB_URL, "UTF-8") + "&store_id=" + AppConfig.STORE_ID + "&app_token=" + AppConfig.TOKEN
                + "&session_id=" + sessionId + "&customer_id=0&order_id=0&currency_id=1&product_id=3&product_variant_id=31&quantity=2";
        // Posted straight to the server, so the cart exists before any screen is built;
        // setDoOutput makes the request a POST with this body.
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.URL_MAIN).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole reply at once.
            JSONObject added = new JSONObject(in.useDelimiter("\\A").next());
            // The new order id sits at data[0].cart.order_id; the screens and cart() find the cart
            // through it.
            session.setCartOrderId(added.getJSONArray("data").getJSONObject(0).getJSONObject("cart").getString("order_id"));
        }
    }

    @Test
    public void cartGoesThroughAddressAndOptionsToReviewAndPayment() {
        // Totals here: sub total 600 + shipping 50 + 5 % tax on 600 (30) = 680.
        CheckoutTypeActivity type = open(CheckoutTypeActivity.class);
        type.findViewById(R.id.btnContinue).performClick();
        Intent toAddress = next(type);
        // The default delivery type is mode 1; store pickup is mode 2.
        assertEquals("1", toAddress.getStringExtra("deliveryModeId"));

        CheckoutAddressActivity address = Robolectric.buildActivity(CheckoutAddressActivity.class, toAddress).setup().get();
        loadAddresses(address);
        // 600 + 50 + 30 = 680, the tax being on the sub total only.
        assertEquals("INR 680.00", text(address, R.id.txtTotalAmount));
        address.findViewById(R.id.btnContinue).performClick();
        Intent toPayment = next(address);
        assertEquals(CheckoutPaymentActivity.class.getName(), toPayment.getComponent().getClassName());

        CheckoutPaymentActivity payment = Robolectric.buildActivity(CheckoutPaymentActivity.class, toPayment).setup().get();
        RecyclerView modes = loadPayment(payment);
        // tapRow sends a touch, as these rows take taps through a touch listener.
        tapRow(modes, "Cash on Delivery");
        RecyclerView shipping = payment.findViewById(R.id.recycler_view_shipping);
        // Row 1 of the shipping list is the Express option on which the review's shipping amount
        // depends.
        String express = texts(shipping, R.id.txtTitle).get(1);
        tapRow(shipping, express);
        // A coupon reloads the options; the ones checked stay checked and go with the order.
        payment.findViewById(R.id.btnCoupon).performClick();
        payment.findViewById(R.id.couponsViewPager).findViewById(R.id.btnApplyCoupon).performClick();
        // SAVE10 takes 60 off 600: 540 + 50 + 5 % of 540 (27) = 617.
        waitUntil("discounted total", () -> text(payment, R.id.txtTotalAmount).equals("INR 617.00"));
        assertEquals("Cash on Delivery", checkedRow(modes));
        assertEquals(express, checkedRow(shipping));
        payment.findViewById(R.id.btnContinue).performClick();
        Intent toReview = next(payment);

        CheckoutReviewActivity review = Robolectric.buildActivity(CheckoutReviewActivity.class, toReview).setup().get();
        // One child per order line; the cart has one line, the 2 x Filter Coffee.
        waitUntil("order lines", () -> ((LinearLayout) review.findViewById(R.id.layoutOrderLines)).getChildCount() == 1);
        assertEquals("INR 600.00", text(review, R.id.txtSubTotal));
        // Less the coupon's 60, with Express's 100 on the standard 50 shipping.
        assertEquals("INR 150.00", text(review, R.id.txtShipping));
        // 540 + 150 + 27 = 717.
        assertEquals("INR 717.00", text(review, R.id.txtTotalAmount));
        assertEquals("Cash on Delivery", text(review, R.id.txtPaymentMethod));

        review.findViewById(R.id.btnPlaceOrder).performClick();
        // Placing the order opens the cash on delivery screen picked above, with the customer id
        // and the home screen's class name to return to.
        Intent toPay = next(review);
        assertEquals(CashonDeliveryActivity.class.getName(), toPay.getComponent().getClassName());
        assertEquals("1", toPay.getStringExtra("customerId"));
        assertEquals("com.pelnodex.activity.HomeActivity", toPay.getStringExtra("homeActivity"));
    }

    @Test
    public void storePickupReachesTheOrderWithoutShipping() {
        CheckoutTypeActivity type = open(CheckoutTypeActivity.class);
        // Picking store pickup makes the address step get delivery mode 2, with mainUrl unchanged.
        type.findViewById(R.id.rbStorePickup).performClick();
        type.findViewById(R.id.btnContinue).performClick();
        Intent toAddress = next(type);
        assertEquals("2", toAddress.getStringExtra("deliveryModeId"));
        assertEquals(AppConfig.URL_MAIN, toAddress.getStringExtra("mainUrl"));

        CheckoutAddressActivity address = Robolectric.buildActivity(CheckoutAddressActivity.class, toAddress).setup().get();
        loadAddresses(address);
        // With pickup no shipping is charged: 600 + 30 tax = 630.
        assertEquals("FREE", text(address, R.id.txtShipping));
        assertEquals("Store Pickup", text(address, R.id.txtShippingName));
        assertEquals("INR 630.00", text(address, R.id.txtTotalAmount));
    }

    @Test
    public void validCouponLowersTheTotalAndBadOneIsRefused() {
        CheckoutPaymentActivity payment = open(CheckoutPaymentActivity.class);
        loadPayment(payment);
        payment.findViewById(R.id.btnCoupon).performClick();

        ((EditText) payment.findViewById(R.id.inputCoupon)).setText("OLD20");
        // OLD20 is refused with the server's message; the removable coupon row stays hidden and
        // the total unchanged.
        payment.findViewById(R.id.btnApply).performClick();
        assertEquals("The coupon OLD20 has expired", toast());
        assertEquals(View.GONE, payment.findViewById(R.id.removeCouponsLayout).getVisibility());
        assertEquals("INR 680.00", text(payment, R.id.txtTotalAmount));

        // The coupon card offered by the screen applies its own code.
        View card = payment.findViewById(R.id.couponsViewPager).findViewById(R.id.btnApplyCoupon);
        // The card's apply button uses the card's own code, SAVE10, not the text field.
        card.performClick();
        waitUntil("discounted total", () -> text(payment, R.id.txtTotalAmount).equals("INR 617.00"));
        // 10 % of the 600 sub total.
        assertEquals("INR 60.00", text(payment, R.id.txtBundleDiscount));
        assertEquals("Promo code SAVE10 applied", text(payment, R.id.txtAppliedCouponCode));
    }

    @Test
    public void pointsApplyAndComeOffAndMoreThanTheBalanceIsRefused() {
        CheckoutPaymentActivity payment = open(CheckoutPaymentActivity.class);
        loadPayment(payment);
        // The balance is read from the server data, so the refusal message can be checked against
        // it.
        long balance = customerPoints();
        payment.findViewById(R.id.btnPoints).performClick();
        EditText points = payment.findViewById(R.id.inputPoints);

        // One point over the balance is refused and the total stays 680.00.
        points.setText(String.valueOf(balance + 1));
        payment.findViewById(R.id.btnRedeem).performClick();
        assertEquals("You have only " + balance + " reward points", toast());
        assertEquals("INR 680.00", text(payment, R.id.txtTotalAmount));

        points.setText("100");
        // 100 points take the total from 680.00 to 580.00.
        payment.findViewById(R.id.btnRedeem).performClick();
        // The reward row is filled by the payment options' reply that follows the total's.
        waitUntil("points off the total", () -> text(payment, R.id.txtTotalAmount).equals("INR 580.00")
                && text(payment, R.id.txtRewardPoint).equals("Reward Point Discount (100)"));

        // Deleting the points brings back 680.00 and hides the reward row.
        payment.findViewById(R.id.btnDelete).performClick();
        waitUntil("points removed", () -> text(payment, R.id.txtTotalAmount).equals("INR 680.00")
                && payment.findViewById(R.id.viewRewardDiscount).getVisibility() == View.GONE);
    }

    @Test
    public void giftVoucherAppliesAndComesOffAndAnEmptyOneIsRefused() {
        CheckoutPaymentActivity payment = open(CheckoutPaymentActivity.class);
        loadPayment(payment);
        payment.findViewById(R.id.btnGiftVoucher).performClick();
        EditText voucher = payment.findViewById(R.id.inputGiftVoucher);

        voucher.setText("GIFTUSED");
        payment.findViewById(R.id.btnApplyGift).performClick();
        assertEquals("The gift voucher GIFTUSED has no balance left", toast());

        // GIFT100 takes 100.00 off: 680.00 becomes 580.00, shown as a 100.00 gift discount.
        voucher.setText("GIFT100");
        payment.findViewById(R.id.btnApplyGift).performClick();
        // The gift row is filled by the payment options' reply that follows the total's.
        waitUntil("voucher off the total", () -> text(payment, R.id.txtTotalAmount).equals("INR 580.00")
                && text(payment, R.id.txtGiftDiscount).equals("INR 100.00"));

        payment.findViewById(R.id.btnRemoveGift).performClick();
        // The gift row is hidden by the payment options' reply that follows the total's.
        waitUntil("voucher removed", () -> text(payment, R.id.txtTotalAmount).equals("INR 680.00")
                && payment.findViewById(R.id.viewGiftDiscount).getVisibility() == View.GONE);
    }

    @Test
    public void failedOptionsReloadLeavesNoOptionRowsShown() {
        // The controller is kept so the screen can be paused and resumed, which reloads its
        // options.
        ActivityController<CheckoutPaymentActivity> controller =
                Robolectric.buildActivity(CheckoutPaymentActivity.class, configIntent(CheckoutPaymentActivity.class)).setup();
        CheckoutPaymentActivity payment = controller.get();
        RecyclerView modes = loadPayment(payment);
        // The cart is emptied meanwhile (e.g. on another device), so the reload is refused.
        cart().add("lines", new JsonArray());
        // The cart's lines were replaced by an empty array straight in the server data; resuming
        // then reloads the options, which the server refuses for the empty cart.
        controller.pause().resume();
        assertEquals("Your cart is empty", toast());
        // Both option lists must be cleared, not left showing the rows of the earlier load.
        assertEquals(List.of(), texts(modes, R.id.txtTitle));
        assertEquals(List.of(), texts(payment.findViewById(R.id.recycler_view_shipping), R.id.txtTitle));
    }

    @Test
    public void failedSubmitTakesTheWaitDialogDown() {
        // Written straight into the server's cart before the screen is built.
        cart().addProperty("delivery_mode_id", "2"); // store pickup: the order needs no address
        CheckoutPaymentActivity payment = open(CheckoutPaymentActivity.class);
        loadPayment(payment);
        // The submit gets an error status, with no message, in reply.
        CheckoutPaymentActivity.webUrl = AppConfig.WEB_URL + "missing/";
        // webUrl is static, so the broken url reaches the submit and is put back in finally for
        // the later tests.
        try {
            payment.findViewById(R.id.btnContinue).performClick();
            // The toast marks that the error reply has been handled.
            waitUntil("the failed submit", () -> ShadowToast.shownToastCount() > 0);
            assertFalse("the wait dialog is still up", ShadowDialog.getLatestDialog().isShowing());
        } finally {
            CheckoutPaymentActivity.webUrl = AppConfig.WEB_URL;
        }
    }

    @Test
    public void backingOutOfTheDocumentChooserKeepsTheChosenDocument() throws Exception {
        // The checkout data holds the flag that shows the document upload row; it is set back to 0
        // in finally.
        JsonObject checkout = server.getData().getAsJsonObject("checkout");
        checkout.addProperty("is_document_upload_enabled", 1);
        try {
            CheckoutPaymentActivity payment = open(CheckoutPaymentActivity.class);
            loadPayment(payment);
            // A real temp file gives a file uri whose name the screen can show; deleteOnExit
            // removes it when the JVM ends.
            File pdf = File.createTempFile("prescription", ".pdf");
            pdf.deleteOnExit();
            chooseDocument(payment, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
            TextView name = payment.findViewById(R.id.selected_file_name_tv);
            assertEquals(pdf.getName(), name.getText().toString());

            // A cancelled chooser returns no data; the name chosen before must stay.
            chooseDocument(payment, Activity.RESULT_CANCELED, null);
            assertEquals(pdf.getName(), name.getText().toString());
        } finally {
            checkout.addProperty("is_document_upload_enabled", 0);
        }
    }

    @Test
    public void incompleteAddressIsCompletedOnTheEditScreenBeforeCheckoutGoesOn() {
        // The first customer's first address, the one the address step loads.
        JsonObject saved = server.getData().getAsJsonArray("customers").get(0).getAsJsonObject()
                .getAsJsonArray("addresses").get(0).getAsJsonObject();
        String zip = saved.get("shipping_postal_code").getAsString();
        // An empty postal code makes the address incomplete; the original is put back in finally.
        saved.addProperty("shipping_postal_code", "");
        try {
            ActivityController<CheckoutAddressActivity> controller =
                    Robolectric.buildActivity(CheckoutAddressActivity.class, configIntent(CheckoutAddressActivity.class)).setup();
            CheckoutAddressActivity address = controller.get();
            loadAddresses(address);
            // Continue with an incomplete address shows the message and opens the edit screen
            // instead of payment.
            address.findViewById(R.id.btnContinue).performClick();
            assertEquals("Please fill complete details to continue", ShadowToast.getTextOfLatestToast());
            Intent toEdit = next(address);
            assertEquals(CheckoutUpdateAddressActivity.class.getName(), toEdit.getComponent().getClassName());

            CheckoutUpdateAddressActivity edit = Robolectric.buildActivity(CheckoutUpdateAddressActivity.class, toEdit).setup().get();
            // runUntil rather than waitUntil: the form is filled by delayed steps that need the
            // app's clock moved on.
            runUntil("address in the form", () -> text(edit, R.id.input_fname).equals("Demo"));
            ((EditText) edit.findViewById(R.id.input_postcode)).setText(zip);
            edit.findViewById(R.id.btnSaveAddress).performClick();
            // The edit screen finishes once its save reply comes back, and the server's address
            // then holds the zip again.
            waitUntil("address saved", edit::isFinishing);
            assertEquals(zip, saved.get("shipping_postal_code").getAsString());

            // Resuming the address screen reloads its addresses, now complete.
            controller.pause().resume();
            runUntil("reloaded address", () -> address.addressList.size() == 1
                    && address.addressList.get(0).getShipping_zip().equals(zip));
            address.findViewById(R.id.btnContinue).performClick();
            // With the full address, Continue goes on to payment.
            assertEquals(CheckoutPaymentActivity.class.getName(), next(address).getComponent().getClassName());
        } finally {
            saved.addProperty("shipping_postal_code", zip);
        }
    }

    @Test
    public void addressesGetTheirMasterIdsWhenTheMastersAnswerLate() throws Exception {
        // The masters come from a second server, held so that it answers only after 2 s.
        StoreServer masters = StoreServer.start(0);
        // A second server on a free port is given as mainUrl, so the masters come from it.
        Intent intent = configIntent(CheckoutAddressActivity.class);
        intent.putExtra("mainUrl", "http://localhost:" + masters.getPort() + "/api");
        CheckoutAddressActivity address;
        // While this thread holds the second server's lock its replies are held back, so the
        // addresses arrive before the masters.
        synchronized (masters) {
            address = Robolectric.buildActivity(CheckoutAddressActivity.class, intent).setup().get();
            // Up to 40 rounds of 100 ms of app clock and 25 ms of real sleep, ending early once
            // addresses are listed.
            for (int i = 0; i < 40 && address.addressList.isEmpty(); i++) {
                idleFor(100);
                Thread.sleep(25);
            }
        }
        // Once the lock is released the masters answer, and the addresses already loaded must then
        // get their master id, city 1.
        loadAddresses(address);
        assertEquals("1", address.addressList.get(0).getShipping_city_id());
    }

    @Test
    public void reloadWithNoAddressesLeftShowsNoAddressRows() {
        JsonObject customer = server.getData().getAsJsonArray("customers").get(0).getAsJsonObject();
        // The original array is kept to put back in finally.
        JsonArray saved = customer.getAsJsonArray("addresses");
        ActivityController<CheckoutAddressActivity> controller =
                Robolectric.buildActivity(CheckoutAddressActivity.class, configIntent(CheckoutAddressActivity.class)).setup();
        CheckoutAddressActivity address = controller.get();
        loadAddresses(address);
        RecyclerView rows = address.findViewById(R.id.addressRecyclerView);
        // One row for the customer's one address.
        assertEquals(1, texts(rows, R.id.txtTitle).size());
        // The customer's addresses are replaced by an empty array on the server.
        customer.add("addresses", new JsonArray());
        try {
            controller.pause().resume();
            // runUntil, since the reload goes through delayed steps.
            runUntil("the reload", address.addressList::isEmpty);
            // No rows remain from the first load.
            assertEquals(List.of(), texts(rows, R.id.txtTitle));
        } finally {
            customer.add("addresses", saved);
        }
    }

    @Test
    public void withServiceableAreasTheAreaIsPickedAndKeptOnTheOrder() {
        JsonObject store = server.getData().getAsJsonObject("store");
        // Serviceable areas are turned on in both the session and the server's store data, and
        // both are turned off again in finally.
        session.setServiceableArea(true);
        store.addProperty("is_servicable_area", true);
        try {
            CheckoutAddressActivity address = open(CheckoutAddressActivity.class);
            loadAddresses(address);
            address.findViewById(R.id.btnContinue).performClick();
            // Continue opens a dialog holding a ListView of areas, found by type in the dialog's
            // view tree.
            waitUntil("area list", () -> ShadowDialog.getLatestDialog() != null
                    && findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class) != null);
            ListView areas = findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
            assertEquals("Bandra", areas.getItemAtPosition(1));
            // Position 1 is Bandra, as checked above.
            areas.performItemClick(null, 1, 1);
            next(address);
            // The order just written is the last in the server's orders, and its address keeps the
            // picked area.
            JsonArray orders = server.getData().getAsJsonArray("orders");
            JsonObject order = orders.get(orders.size() - 1).getAsJsonObject();
            assertEquals("Bandra", order.getAsJsonObject("address").get("shipping_serviceable_area").getAsString());
        } finally {
            session.setServiceableArea(false);
            store.addProperty("is_servicable_area", false);
        }
    }

    // ---------------------------------------------------------------- helpers

    private <T extends Activity> T open(Class<T> screen) {
        // Builds the screen with the same extras CartListActivity would give it.
        return Robolectric.buildActivity(screen, configIntent(screen)).setup().get();
    }

    /** The message the server's answer was shown with. */
    private static String toast() {
        // Waits for any toast; loadPayment resets the toasts first, so earlier ones do not count.
        waitUntil("message", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The extras CartListActivity gives the first checkout screen. */
    private Intent configIntent(Class<?> screen) {
        Intent intent = new Intent(app, screen);
        // Built from the package name, giving the HomeActivity class name that the main test
        // expects to reach the payment screen.
        intent.putExtra("homeActivity", app.getPackageName() + ".activity.HomeActivity");
        intent.putExtra("prefName", AppConfig.PREF_NAME);
        intent.putExtra("dbName", AppConfig.DB_NAME);
        intent.putExtra("webUrl", AppConfig.WEB_URL);
        intent.putExtra("mainUrl", AppConfig.URL_MAIN);
        intent.putExtra("domain", AppConfig.DOMAIN);
        intent.putExtra("storeId", AppConfig.STORE_ID);
        intent.putExtra("token", AppConfig.TOKEN);
        return intent;
    }

    /** The address step loads the masters, then, on their reply, the addresses and totals. */
    private void loadAddresses(CheckoutAddressActivity address) {
        // runUntil, because the masters reply and the requests that follow it go through delayed
        // steps.
        runUntil("addresses", () -> !address.addressList.isEmpty());
    }

    /** Lets the app's clock run on (for its delayed steps) until the condition holds. */
    private static void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The same 15 s wall-clock limit as waitUntil.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Each round moves the app's clock on by 500 ms, then waitUntil with an always-true
            // condition idles the main looper once.
            idleFor(500);
            waitUntil(what, () -> true);
        }
    }

    private RecyclerView loadPayment(CheckoutPaymentActivity payment) {
        RecyclerView modes = payment.findViewById(R.id.recycler_view_payment);
        // The payment modes' adapter fills once the options reply arrives.
        waitUntil("payment options", () -> modes.getAdapter().getItemCount() > 0);
        // Clears the toasts from loading, so toast() sees only messages from the test's own
        // actions.
        ShadowToast.reset();
        // 100 ms more of app clock for steps delayed after the load.
        idleFor(100);
        return modes;
    }

    /** A finger tap on the row whose title is the given text. */
    private static void tapRow(RecyclerView list, String title) {
        int row = texts(list, R.id.txtTitle).indexOf(title);
        // Fails naming the title when no row shows it, rather than tapping at index -1.
        if (row < 0) throw new AssertionError("no row " + title);
        tap(list, list.getChildAt(row));
        // Lets the steps delayed after the tap run.
        idleFor(100);
    }

    /** The title of the row whose radio is checked. */
    private static String checkedRow(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((RadioButton) row.findViewById(R.id.radio)).isChecked()) {
                return ((TextView) row.findViewById(R.id.txtTitle)).getText().toString();
            }
        }
        // null when no radio is checked.
        return null;
    }

    /** The screen the activity started, once its request has come back. */
    private static Intent next(Activity activity) {
        // peek does not consume, so the wait can poll; get then consumes, so the next call sees
        // only screens started later.
        waitUntil("next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The test's cart on the server. */
    private JsonObject cart() {
        for (JsonElement o : server.getData().getAsJsonArray("orders")) {
            // The cart is found by the order id logInWithCart stored in the session.
            if (o.getAsJsonObject().get("id").getAsString().equals(session.getCartOrderId())) return o.getAsJsonObject();
        }
        throw new AssertionError("no cart " + session.getCartOrderId());
    }

    /** Opens the document chooser from the upload row and hands it the result. */
    private static void chooseDocument(Activity payment, int resultCode, Intent data) {
        payment.findViewById(R.id.browse_document_btn).performClick();
        // The chooser is started for a result; its intent is needed to route the result back to
        // the screen.
        Intent chooser = shadowOf(payment).getNextStartedActivityForResult().intent;
        shadowOf(payment).receiveResult(chooser, resultCode, data);
        idleFor(100);
    }

    private static long customerPoints() {
        // The first customer in the server data is taken as the logged-in demo customer.
        return server.getData().getAsJsonArray("customers").get(0).getAsJsonObject().get("reward_points").getAsLong();
    }
}
