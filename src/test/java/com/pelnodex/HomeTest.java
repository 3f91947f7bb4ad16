/*
 * Drives HomeActivity under Robolectric against the data served by the test server, checking what
 * the home page, drawer and account section render and which screen each tap starts. Each test
 * starts the screen through startHome, which waits for the drawer's categories and, when there is
 * a home page, for its products, since both arrive asynchronously. Tests that edit the server's
 * JSON put it back in a finally block, so the change is undone even when an assertion fails.
 * Started screens are read one at a time from the activity shadow's queue of started intents.
 */
package com.pelnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.almebex.app.lib.activity.BlogActivity;
import com.almebex.app.lib.activity.WebViewActivity;
import com.almebex.app.lib.adapter.BannerAdapter;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Category;
import com.almebex.app.lib.model.Masters;
import com.almebex.app.lib.model.Product;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelnodex.activity.HomeActivity;
import com.pelnodex.app.AppConfig;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.WebViewYouTubePlayer;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * The home screen (HomeActivity over DrawerActivity and HomeFragment) against the store server
 * stand-in: what the home page and the drawer show, the coupon, the currency change, the web pages
 * and the categories section the drawer opens, banner and category taps and the account section's
 * logout.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

    /**
     * Starts the app at the splash screen, then the home screen (with the extras given), which loads
     * the drawer and the home page.
     */
    private HomeActivity startHome(Intent intent) {
        // Store settings are loaded before the activity is built, so the screen's first requests
        // already see them.
        loadStoreSettings();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // The drawer's categories arrive asynchronously, so the method polls until the list is
        // non-empty instead of reading it right after setup.
        waitUntil("the drawer", () -> !home.categoryList.isEmpty());
        // homeFragment is null when the intent opens another section, as navItemIndex 3 does in
        // the logout test, so the product wait only runs when a home page exists.
        if (home.homeFragment != null) {
            waitUntil("the home page", () -> !home.homeFragment.productList.isEmpty());
        }
        return home;
    }

    /**
     * Collects the string under key from each object in the named top-level array of the server's
     * data, in server order. For example, data("pages", "title") gives every page title for
     * comparison with the drawer rows. An element without key makes get return null, and
     * getAsString then throws.
     */
    private List<String> data(String list, String key) {
        List<String> values = new ArrayList<>();
        for (JsonElement e : server.getData().getAsJsonArray(list)) {
            values.add(e.getAsJsonObject().get(key).getAsString());
        }
        return values;
    }

    @Test
    public void homeShowsTheStoresSlidesBannersCategoriesAndProducts() {
        HomeActivity home = startHome(new Intent());

        List<String> slides = new ArrayList<>();
        for (Masters slide : home.homeFragment.imagesList) {
            slides.add(slide.getImgUrl());
        }
        // The comparison is ordered, so the slider must keep the server's order as well as its
        // images.
        assertEquals(data("sliders", "image"), slides);
        // The slider turns a page every five seconds, from the last one back to the first.
        for (int i = 1; i <= slides.size(); i++) {
            idleFor(5000);
            // With n slides, after i steps the pager is on page i % n, so the last step expects
            // page 0. With three slides the pages seen are 1, 2 and 0. With no slides the loop
            // does not run.
            assertEquals(i % slides.size(), home.homeFragment.sliderViewPager.getCurrentItem());
        }
        List<String> banners = new ArrayList<>();
        for (Masters banner : home.homeFragment.bannerList) {
            banners.add(banner.getImgUrl());
        }
        assertEquals(data("banners", "image"), banners);
        // The adapter count must match the banner list, so every banner gets a row.
        assertEquals(banners.size(), home.homeFragment.bannerRecyclerView.getAdapter().getItemCount());

        // The category grid and the featured products, as the screen shows them.
        assertEquals(serverCategories("0"), texts(home.homeFragment.categoryRecyclerView, R.id.txtCategoryName));
        List<String> featured = new ArrayList<>();
        // A product without the featured flag counts as not featured, and the expected list keeps
        // server order.
        for (JsonElement e : server.getData().getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("featured") && p.get("featured").getAsBoolean()) {
                featured.add(p.get("name").getAsString());
            }
        }
        assertEquals(featured, texts(home.homeFragment.productRecyclerView, R.id.txtProductName));
        // Assam tea: 250 less 25 in the store's default currency.
        assertEquals("INR 225.00", texts(home.homeFragment.productRecyclerView, R.id.txtNetAmount).get(0));
        assertEquals("Pelnodex", home.getSupportActionBar().getTitle().toString());

        // The store's home coupon, and its details on a tap.
        View page = home.homeFragment.getView();
        assertEquals("SAVE10", ((TextView) page.findViewById(R.id.txtCouponCode)).getText().toString());
        page.findViewById(R.id.couponLayout).performClick();
        // The terms view is looked up from the activity's whole window rather than from the
        // fragment's view.
        TextView terms = home.getWindow().getDecorView().findViewById(R.id.txtTermsCondition);
        assertTrue(terms.isShown());
        // Click to copy puts the code on the clipboard.
        home.getWindow().getDecorView().findViewById(R.id.btnClickToCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SAVE10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void thePopupImageLinksToItsPageAndACouponEndingTodayShowsItsHours() {
        JsonObject store = server.getData().getAsJsonObject("store");
        store.addProperty("popup_image", "http://localhost/images/popup.jpg");
        store.addProperty("popup_link", "pages/about-us");
        // The first coupon is edited in place, and its original expiry is saved so the finally
        // block can restore it.
        JsonObject coupon = server.getData().getAsJsonArray("coupons").get(0).getAsJsonObject();
        String expiry = coupon.get("expiry_date").getAsString();
        coupon.addProperty("expiry_date", LocalDate.now().toString());
        try {
            HomeActivity home = startHome(new Intent());
            // The coupon ends at midnight: less than a day, shown in hours.
            String timer = ((TextView) home.homeFragment.getView().findViewById(R.id.txtTimer)).getText().toString();
            // The timer must read as hours, minutes and seconds, such as "5h:12m:03s left".
            assertTrue(timer, timer.matches("\\d+h:\\d+m:\\d+s left"));
            // The hours are the digits before 'h', so "5h:12m:03s left" gives 5, which must be
            // under 24.
            assertTrue(timer, Integer.parseInt(timer.substring(0, timer.indexOf('h'))) < 24);

            // The popup is the latest one the application's shadow recorded. Tapping its image
            // must dismiss it and open popup_link under WEB_URL.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            popup.getContentView().findViewById(R.id.imageView).performClick();
            assertFalse(popup.isShowing());
            Intent page = shadowOf(home).getNextStartedActivity();
            assertEquals(AppConfig.WEB_URL + "pages/about-us", loadedUrl(page));

            // Leaving the home section ends its countdown.
            TextView txtTimer = home.homeFragment.getView().findViewById(R.id.txtTimer);
            home.findViewById(R.id.btnCategories).performClick();
            // Idling once lets the section switch finish before the timer text is read.
            idleFor(0);
            String left = txtTimer.getText().toString();
            idleFor(3000);
            // Three more seconds pass; a countdown still ticking once a second would have changed
            // the text by now.
            assertEquals(left, txtTimer.getText().toString());
        } finally {
            // Restores the popup fields to empty strings and the coupon to its saved expiry.
            store.addProperty("popup_image", "");
            store.addProperty("popup_link", "");
            coupon.addProperty("expiry_date", expiry);
        }
    }

    @Test
    public void drawerListsCategoriesAndPagesAndACurrencyChangeReprices() {
        HomeActivity home = startHome(new Intent());

        assertEquals(serverCategories("0"), texts(home.categoryRecyclerView, R.id.txtCategoryName));
        assertEquals(data("pages", "title"), texts(home.pagesRecyclerView, R.id.txtPageName));
        assertEquals(View.VISIBLE, home.layoutCurrency.getVisibility());
        assertEquals("INR", home.spinnerCurrency.getText().toString());

        // The store has a chat key: live chat shows and opens the chat screen.
        assertEquals(View.VISIBLE, home.btnLiveChat.getVisibility());
        home.btnLiveChat.performClick();
        assertEquals(ZopimChatActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.spinnerCurrency.performClick();
        // The currency list appears in a dialog only after a tap, so the test waits for one to
        // exist.
        waitUntil("the currency list", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView currencies = findView(dialog.getWindow().getDecorView(), ListView.class);
        assertEquals("USD", currencies.getAdapter().getItem(1));
        // Selects position 1, which the line above showed to be USD, passing 1 as its row id.
        currencies.performItemClick(null, 1, 1);

        // The server switches the currency; the home screen starts again in it.
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda store the intent it polled. Each poll takes an
        // intent off the queue, so the intent that ended the wait would otherwise be lost.
        waitUntil("the new home screen", () -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
        // The old screen finishes, and the session already holds the new currency code when the
        // next screen starts.
        assertTrue(home.isFinishing());
        assertEquals("USD", home.session.getCurrencyCode());

        // The new screen is built from the started intent, as the app would start it.
        HomeActivity repriced = Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
        waitUntil("the repriced home page", () -> repriced.homeFragment.productList.size() > 0);
        Product tea = repriced.homeFragment.productList.get(0);
        assertEquals("2.70", tea.getNetprice());
        assertEquals("USD 2.70", texts(repriced.homeFragment.productRecyclerView, R.id.txtNetAmount).get(0));
        // The currency list loads asynchronously, so the spinner is checked only after the list is
        // present.
        waitUntil("the drawer", () -> !repriced.currencyList.isEmpty());
        assertEquals("USD", repriced.spinnerCurrency.getText().toString());
    }

    /** Opens the screen of the intent and returns the URL its web view loaded. */
    private static String loadedUrl(Intent intent) {
        // The class name in the intent picks which activity to build. Any class other than
        // BlogActivity is built as WebViewActivity. setup runs the activity's creation, which is
        // when its web view loads a URL.
        if (intent.getComponent().getClassName().equals(BlogActivity.class.getName())) {
            return shadowOf(Robolectric.buildActivity(BlogActivity.class, intent).setup().get().webView).getLastLoadedUrl();
        }
        return shadowOf(Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().webView).getLastLoadedUrl();
    }

    @Test
    public void drawerRowsOpenPagesBlogLegalAndTheCategoriesSection() {
        HomeActivity home = startHome(new Intent());

        // The first page row is the about-us page, which must reach the web view as WEB_URL plus
        // its slug path.
        home.pagesRecyclerView.getChildAt(0).performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals("about-us", page.getStringExtra("pageSlug"));
        assertEquals(AppConfig.WEB_URL + "pages/about-us", loadedUrl(page));

        home.btnBlog.performClick();
        assertEquals(AppConfig.WEB_URL + "blog/", loadedUrl(shadowOf(home).getNextStartedActivity()));

        home.btnLegal.performClick();
        assertEquals(AppConfig.WEB_URL + "pages/terms-and-conditions", loadedUrl(shadowOf(home).getNextStartedActivity()));

        // The Categories row shows the categories section; a leaf there opens its products.
        home.findViewById(R.id.btnCategories).performClick();
        assertEquals("Categories", home.getSupportActionBar().getTitle().toString());
        // The categories section fetches its own list asynchronously, separately from the
        // drawer's.
        waitUntil("the categories", () -> !home.categoriesFragment.categoryList.isEmpty());
        List<String> names = texts(home.categoriesFragment.categoryRecyclerView, R.id.txtCategoryName);
        assertEquals(serverCategories("0"), names);
        // The row index comes from the displayed names. getChildAt only covers rows that are laid
        // out, so Gift Cards must be on screen. The tap must open the product list with catId 3.
        home.categoriesFragment.categoryRecyclerView.getChildAt(names.indexOf("Gift Cards")).performClick();
        Intent products = shadowOf(home).getNextStartedActivity();
        assertEquals("com.pelnodex.activity.ProductListActivity", products.getComponent().getClassName());
        assertEquals("3", products.getStringExtra("catId"));
    }

    @Test
    public void aReloadWithFewerOrNoProductsShowsThem() {
        HomeActivity home = startHome(new Intent());
        List<String> featured = texts(home.homeFragment.productRecyclerView, R.id.txtProductName);
        JsonArray products = server.getData().getAsJsonArray("products");
        List<JsonObject> copies = new ArrayList<>();
        // Adds 51 copies of the first product, each with its own id. Each copy keeps the
        // original's featured flag, so the home page gets more featured products than the 50 rows
        // the grid is expected to show. The edit holds the server's lock.
        synchronized (server) {
            for (int i = 0; i < 51; i++) {
                JsonObject copy = products.get(0).getAsJsonObject().deepCopy();
                copy.addProperty("id", "copy" + i);
                copies.add(copy);
                products.add(copy);
            }
        }
        // Collected after the copies are added, so the list includes them, and clearing their
        // flags below leaves no featured product at all.
        List<JsonObject> shown = new ArrayList<>();
        for (JsonElement e : products) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("featured") && p.get("featured").getAsBoolean()) shown.add(p);
        }
        try {
            reloadHome(home);
            waitUntil("the longer home page", () -> home.homeFragment.productList.size() > 50);
            // productList holds more than 50 products, but the adapter reports exactly 50 rows.
            assertEquals(50, home.homeFragment.productAdapter.getItemCount());

            // A reload with no products hides the grid; the page still scrolls to its end.
            synchronized (server) {
                shown.forEach(p -> p.addProperty("featured", false));
            }
            reloadHome(home);
            waitUntil("the home page without products", () -> home.homeFragment.productList.isEmpty());
            NestedScrollView page = findView(home.homeFragment.getView(), NestedScrollView.class);
            // Scrolls to the bottom of the page's content; no assertion follows, so the step
            // passes as long as scrolling and the idle after it raise no exception.
            page.scrollTo(0, page.getChildAt(0).getHeight());
            idleFor(0);
        } finally {
            synchronized (server) {
                // Copies are removed before the flags are reset, so setting featured back to true
                // only affects products left in the array.
                copies.forEach(products::remove);
                shown.forEach(p -> p.addProperty("featured", true));
            }
        }
        reloadHome(home);
        // After the restore, a reload must bring back exactly the featured products the test began
        // with.
        waitUntil("the shorter home page", () -> home.homeFragment.productList.size() == featured.size());
        assertEquals(featured, texts(home.homeFragment.productRecyclerView, R.id.txtProductName));
    }

    private static void reloadHome(HomeActivity home) {
        // Requests the home data again with the app's configured endpoint, domain, web URL, store
        // id and token; productList changes when the response arrives.
        home.homeFragment.getHomeData(AppConfig.URL_MAIN, AppConfig.DOMAIN, AppConfig.WEB_URL, AppConfig.STORE_ID, AppConfig.TOKEN);
    }

    @Test
    public void aReadyVideoBannerRowBoundToAnotherVideoCuesIt() {
        HomeActivity home = startHome(new Intent());
        List<Masters> banners = home.homeFragment.bannerList;
        int video = 0;
        while (!banners.get(video).getType().equals("2")) video++;
        // The holder is null if that row is not laid out.
        BannerAdapter.MyViewHolder row = (BannerAdapter.MyViewHolder)
                home.homeFragment.bannerRecyclerView.findViewHolderForAdapterPosition(video);
        // The player's page reports it ready.
        WebViewYouTubePlayer player = findView(row.youtube_player_view, WebViewYouTubePlayer.class);
        // The loop runs over a copy, so listeners that onReady adds or removes cannot disturb the
        // iteration.
        for (YouTubePlayerListener listener : new ArrayList<>(player.getListeners())) listener.onReady(player);
        idleFor(0);
        String cued = shadowOf(player).getLastLoadedUrl();
        // The URL the player's web view last loaded must contain the banner's link.
        assertTrue(cued, cued.contains(banners.get(video).getLinkUrl()));

        // The row is bound to another video banner, as a recycled row is.
        Masters other = new Masters();
        other.setType("2");
        other.setImgUrl(banners.get(video).getImgUrl());
        other.setLinkUrl("otherVideo");
        // A new adapter over one banner binds the same holder at position 0, as happens when a row
        // is recycled. The ready player must then cue the new link.
        new BannerAdapter(home, List.of(other)).onBindViewHolder(row, 0);
        idleFor(0);
        cued = shadowOf(player).getLastLoadedUrl();
        assertTrue(cued, cued.contains("otherVideo"));
    }

    @Test
    public void bannersAndTheCategoryGridOpenTheirTargets() {
        HomeActivity home = startHome(new Intent());

        // The image banner names the Grocery category, which has children; the video banner
        // plays where it is.
        tap(home.homeFragment.bannerRecyclerView, home.homeFragment.bannerRecyclerView.getChildAt(0));
        Intent children = shadowOf(home).getNextStartedActivity();
        assertEquals("com.pelnodex.activity.SubCategoryGridListActivity", children.getComponent().getClassName());
        // The Grocery banner opens the sub-category grid with that category's id.
        assertEquals("1", children.getStringExtra("catId"));
        tap(home.homeFragment.bannerRecyclerView, home.homeFragment.bannerRecyclerView.getChildAt(1));
        // An empty queue means the video banner tap started no screen.
        assertNull(shadowOf(home).getNextStartedActivity());

        // The home page's grid: a leaf opens its products.
        List<Category> grid = home.homeFragment.categoryList;
        int leaf = 0;
        while (grid.get(leaf).isHasChild()) leaf++;
        tap(home.homeFragment.categoryRecyclerView, home.homeFragment.categoryRecyclerView.getChildAt(leaf));
        Intent products = shadowOf(home).getNextStartedActivity();
        assertEquals("com.pelnodex.activity.ProductListActivity", products.getComponent().getClassName());
        assertEquals(grid.get(leaf).getId(), products.getStringExtra("catId"));
    }

    @Test
    public void logoutFromTheAccountSectionClearsTheUser() {
        // A stored user plus a logged-in session make the account section show that customer.
        SQLiteHandler db = new SQLiteHandler(RuntimeEnvironment.getApplication(), AppConfig.DB_NAME);
        db.addUser("7", "Test Customer", "test.customer@example.com");
        new SessionManager(RuntimeEnvironment.getApplication(), AppConfig.PREF_NAME)
                .setLogin(true);
        // navItemIndex 3 opens the account section directly, which is why no home page is created.
        HomeActivity home = startHome(new Intent().putExtra("navItemIndex", 3));

        assertNull(home.homeFragment);
        assertEquals("Test Customer", ((TextView) home.findViewById(R.id.txtAccountName)).getText().toString());
        assertEquals("test.customer@example.com", ((TextView) home.findViewById(R.id.txtAccountEmail)).getText().toString());
        assertEquals("Hello, Test Customer", home.btnSignIn.getText().toString());

        home.findViewById(R.id.btnLogout).performClick();
        assertFalse(home.session.isLoggedIn());
        // Logout deletes the stored user, so the customerId lookup returns null.
        assertNull(db.getUserDetails().get("customerId"));
        // Logout also returns to the home page, creating its fragment.
        assertNotNull(home.homeFragment);
        assertEquals(View.GONE, home.findViewById(R.id.accountLayout).getVisibility());
        assertEquals("Sign In", home.btnSignIn.getText().toString());

        // A guest's account section offers the sign-in screen instead.
        home.btnMyAccount.performClick();
        // Once signed out, the account section shows its guest layout and hides the user layout.
        assertEquals(View.VISIBLE, home.findViewById(R.id.accountGuestLayout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.accountUserLayout).getVisibility());
        home.findViewById(R.id.btnAccountSignIn).performClick();
        assertEquals("com.pelnodex.activity.LoginActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
