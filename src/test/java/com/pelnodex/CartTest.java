/*
 * Tests the wishlist section of the home screen and the cart screen against the in-process store
 * server, with the customer or cart each test needs added to the server's data and to the local
 * session first. The setup helpers put a unique customer or guest order into the server's arrays
 * and point the session at it; tearDown takes both out again and logs out, so the next test finds
 * neither. Assertions read both the screens and the server's JSON objects, which the app's
 * requests change in place.
 */
package com.pelnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.fragment.ShortlistFragment;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnodex.activity.CartListActivity;
import com.pelnodex.activity.HomeActivity;
import com.pelnodex.activity.LoginActivity;
import com.pelnodex.activity.ProductDetailsActivity;
import com.pelnodex.app.AppConfig;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The wishlist (HomeActivity's section 2, lib ShortlistFragment with CartAdapter rows) and the cart
 * screen against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CartTest extends AppTestSupport {

    private SessionManager session;
    private SQLiteHandler db;
    /**
     * The records this test added to the server, kept so tearDown can take them out again; a field
     * stays null when its helper was not called.
     */
    private JsonObject customer, order;

    @Before
    public void setUp() {
        // The same preference and database names as the app, so the screens read what is set here.
        session = new SessionManager(RuntimeEnvironment.getApplication(), AppConfig.PREF_NAME);
        db = new SQLiteHandler(RuntimeEnvironment.getApplication(), AppConfig.DB_NAME);
        // Currency 1 matches the guest order's currency_id; INR is the code the totals are printed
        // with, e.g. "INR 286.25".
        session.setCurrencyId("1");
        session.setCurrencyCode("INR");
    }

    @After
    public void tearDown() {
        // Done under the server's lock, so the removal does not overlap a request the server is
        // answering from the same arrays.
        synchronized (server) {
            server.getData().getAsJsonArray("customers").remove(customer);
            server.getData().getAsJsonArray("orders").remove(order);
        }
        // Logs out and clears the local user, so the next test starts with no customer on the
        // device.
        session.setLogin(false);
        db.deleteUsers();
    }

    /** A fresh customer with these products in the wishlist, logged in on the device. */
    private void loggedInCustomer(String... wishlist) {
        // nanoTime makes both the id and the email unique for each call.
        String id = "cart" + System.nanoTime();
        customer = JsonParser.parseString("{\"id\":\"" + id + "\",\"email\":\"" + id + "@example.com\","
                + "\"first_name\":\"Cart\",\"last_name\":\"Test\",\"wishlist\":[],\"addresses\":[]}").getAsJsonObject();
        // Product ids go in as strings, e.g. ("1", "3") gives a wishlist of ["1","3"].
        for (String productId : wishlist) customer.getAsJsonArray("wishlist").add(productId);
        synchronized (server) {
            server.getData().getAsJsonArray("customers").add(customer);
        }
        // The local user row gives the app this customer's id, and the login flag makes the
        // screens act for a logged-in customer.
        db.addUser(id, "Cart Test", id + "@example.com");
        session.setLogin(true);
    }

    /** A guest's cart as add_cart leaves it, with one Assam Black Tea (225.00), on this device. */
    private void guestCart() {
        // "7" followed by up to nine digits from nanoTime, so each guest order gets an id of its
        // own.
        String id = "7" + System.nanoTime() % 1000000000L;
        // One line of product 1, variant 11, quantity 1, with customer_id "0" for a guest and
        // status cart.
        order = JsonParser.parseString("{\"id\":\"" + id + "\",\"session_id\":\"cart" + id + "\",\"customer_id\":\"0\","
                + "\"currency_id\":\"1\",\"status\":\"cart\",\"lines\":[{\"id\":\"L" + id + "\",\"product_id\":\"1\","
                + "\"variant_id\":\"11\",\"quantity\":1,\"addons\":[]}],\"coupon_code\":\"\",\"gift_voucher_code\":\"\","
                + "\"reward_points\":0,\"shipping_option_id\":\"1\",\"delivery_mode_id\":\"1\"}").getAsJsonObject();
        synchronized (server) {
            server.getData().getAsJsonArray("orders").add(order);
        }
        // The session's cart ids are the order's, so the cart screen loads it; the count 1 equals
        // the single line's quantity.
        session.setCartSessionId("cart" + id);
        session.setCartOrderId(id);
        session.setCartCount("1");
    }

    private static HomeActivity openWishlist() {
        // navItemIndex 2 opens the home screen on its wishlist section.
        return Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("navItemIndex", 2)).setup().get();
    }

    @Test
    public void wishlistListsTheCustomersProductsOpensOneAndDropsTheRemovedOne() {
        loggedInCustomer("1", "3");
        HomeActivity home = openWishlist();
        ShortlistFragment wishlist = home.wishlistFragment;
        RecyclerView list = wishlist.productRecyclerView;
        // The fragment loads on start; two rows mean the reply for both products is in.
        waitUntil("the wishlist", () -> wishlist.productList.size() == 2);
        assertEquals(Arrays.asList("Assam Black Tea 250g", "Filter Coffee Powder 500g"), texts(list, R.id.txtProductName));

        // These rows take taps through a touch listener, so a touch down and up is sent rather
        // than a click.
        tap(list, list.getChildAt(1));
        Intent product = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        // The second row's product id, 3, goes to the details screen.
        assertEquals("3", product.getStringExtra("productId"));

        // Removing row 0 (product 1) drops it from the screen and from the customer's wishlist on
        // the server.
        list.getChildAt(0).findViewById(R.id.btnRemove).performClick();
        waitUntil("the removal", () -> wishlist.productList.size() == 1);
        assertEquals(Arrays.asList("Filter Coffee Powder 500g"), texts(list, R.id.txtProductName));
        // The server's array is the one this test added, so the change is read from it directly.
        assertEquals("[\"3\"]", customer.getAsJsonArray("wishlist").toString());
    }

    @Test
    public void emptyWishlistShowsItsEmptyStateWhoseButtonGoesHome() {
        // No product ids given: the customer's wishlist is empty.
        loggedInCustomer();
        HomeActivity home = openWishlist();
        ShortlistFragment wishlist = home.wishlistFragment;
        // The empty state replaces the list once the reply is in.
        waitUntil("the empty wishlist", () -> wishlist.emptyLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, wishlist.productRecyclerView.getVisibility());

        wishlist.emptyLayout.findViewById(R.id.btnContinueShopping).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The button opens the home screen on section 0 and finishes this one, so Back does not
        // lead to the empty wishlist.
        assertEquals(0, next.getIntExtra("navItemIndex", -1));
        assertTrue(home.isFinishing());
    }

    @Test
    public void cartListsTheLineAQuantityChangeChangesTheTotalAndRemovalEmptiesIt() {
        guestCart();
        CartListActivity cart = Robolectric.buildActivity(CartListActivity.class).setup().get();
        RecyclerView list = cart.cartRecyclerView;
        TextView total = cart.findViewById(R.id.txtTotal);
        // 225.00 + 50.00 shipping + 5 % tax
        waitUntil("the cart", () -> total.getText().toString().equals("INR 286.25"));
        // The row's name comes from the order's single line.
        assertEquals(Arrays.asList("Assam Black Tea 250g"), texts(list, R.id.txtProductName));
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.txtQty)).getText().toString());

        // btnPlus raises the quantity to 2: 450.00 + 50.00 shipping + 5 % of 450.00 (22.50) =
        // 522.50, the tax being on the goods only, as in 286.25.
        list.getChildAt(0).findViewById(R.id.btnPlus).performClick();
        waitUntil("the new total", () -> total.getText().toString().equals("INR 522.50"));
        // Idles again so the row is rebound with the new quantity before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.txtQty)).getText().toString());

        // A guest's Continue leads to the login screen.
        assertEquals("Login to Checkout", cart.btnContinue.getText().toString());
        cart.btnContinue.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());

        // Removing the only line empties the cart: the empty layout shows, the server order has no
        // lines left and the session count goes to "0".
        list.getChildAt(0).findViewById(R.id.btnRemove).performClick();
        waitUntil("the empty cart", () -> cart.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE);
        assertEquals(0, order.getAsJsonArray("lines").size());
        assertEquals("0", session.getCartCount());
    }
}
