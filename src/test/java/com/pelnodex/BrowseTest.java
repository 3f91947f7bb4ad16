/*
 * Drives the browsing screens against the in-process store server and checks what they show
 * against the server's own JSON data: the home screen's category list and sub-category screens, a
 * category's product grid with filter, sort and add-to-cart, and product search. Each test builds
 * the activity under test with Robolectric, then lets Volley's replies come back through waitUntil
 * before asserting. setUp gives every test a cart session of its own, so orders that one test's
 * adds create on the server are not the ones another test sees. ProductListActivity keeps its
 * product list, sort options, page count and sort dialog in static fields, which the tests read
 * directly.
 */
package com.pelnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.activity.FilterActivity;
import com.almebex.app.lib.adapter.RadioAdapter;
import com.almebex.app.lib.fragment.CategoriesFragment;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Category;
import com.almebex.app.lib.model.Masters;
import com.almebex.app.lib.model.Product;
import com.almebex.app.lib.utils.BadgeDrawable;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonElement;
import com.pelnodex.activity.HomeActivity;
import com.pelnodex.activity.ProductListActivity;
import com.pelnodex.activity.SearchActivity;
import com.pelnodex.activity.SubCategoryGridListActivity;
import com.pelnodex.app.AppConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Categories, sub-categories, a category's products with filter and cart, and search. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTestSupport {

    /**
     * The Robolectric application, used to build intents and to back the session.
     */
    private Application app;
    /**
     * Opens the app's preferences under AppConfig.PREF_NAME, the same store the screens read, so
     * values set here are the ones they see.
     */
    private SessionManager session;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        session = new SessionManager(app, AppConfig.PREF_NAME);
        // System.nanoTime() makes the session id differ per test, so each test's adds go to a cart
        // of its own on the server.
        session.setCartSessionId("browse" + System.nanoTime());
        // Order id "0" and count "0" mean no cart yet; addingFromTheGridRaisesTheCartCount checks
        // that the id moves off "0" after the first add.
        session.setCartOrderId("0");
        session.setCartCount("0");
        // What store/start's show_category_add_cart sets on the splash screen.
        session.setDisplayAddInList(true);
    }

    /**
     * Maps categories, masters or products to their names in list order; an element of any other
     * type reaches the Product cast and throws ClassCastException.
     */
    private static List<String> names(List<?> list) {
        List<String> names = new ArrayList<>();
        for (Object o : list) {
            names.add(o instanceof Category ? ((Category) o).getName()
                    : o instanceof Masters ? ((Masters) o).getName() : ((Product) o).getName());
        }
        return names;
    }

    /**
     * Clicks the row at that adapter position: the whole row when viewId is 0, otherwise its child
     * with that id; the row must already be laid out, as findViewHolderForAdapterPosition gives
     * null for a position with no bound view.
     */
    private static void clickRow(RecyclerView rv, int position, int viewId) {
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        (viewId == 0 ? holder.itemView : holder.itemView.findViewById(viewId)).performClick();
    }

    @Test
    public void categoriesListTheServersAndATapOpensTheChildren() {
        // navItemIndex 1 opens the home screen on its categories section; the fragment is then
        // picked out of the attached fragments by type.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("navItemIndex", 1)).setup().get();
        CategoriesFragment fragment = (CategoriesFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CategoriesFragment).findFirst().get();
        // The fragment fetches on start, so a non-empty list means the reply has been parsed.
        waitUntil("the categories", () -> fragment.categoryList.size() > 0);
        // Parent id "0" selects the top-level categories, compared in server data order.
        assertEquals(serverCategories("0"), names(fragment.categoryList));

        // Fashion has children: its sub-category screen opens and lists them with theirs.
        int fashion = names(fragment.categoryList).indexOf("Fashion");
        clickRow(fragment.categoryRecyclerView, fashion, 0);
        // getNextStartedActivity consumes the intent, so the later calls on this activity see only
        // intents started after it.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SubCategoryGridListActivity.class.getName(), next.getComponent().getClassName());
        // The sub screen is built from the very intent the tap produced, so its catId extra
        // decides what it loads.
        SubCategoryGridListActivity sub = Robolectric.buildActivity(SubCategoryGridListActivity.class, next).setup().get();
        waitUntil("the children", () -> sub.categoryList.size() > 0);
        assertEquals(serverCategories("2"), names(sub.categoryList));

        // Men has children of its own (Shirts): the grid opens them on the same screen; Women is a
        // leaf and opens its products.
        int men = names(sub.categoryList).indexOf("Men");
        // Men's own children come nested in the parent's reply, so they are checked against the
        // server's categories under id 6 without a further request.
        assertEquals(serverCategories("6"), names(sub.categoryList.get(men).getCategoryList()));
        clickRow(sub.categoryRecyclerView, men, 0);
        next = shadowOf(sub).getNextStartedActivity();
        assertEquals(SubCategoryGridListActivity.class.getName(), next.getComponent().getClassName());
        // The catId extra carries the tapped category's id: 6 for Men here, 7 for Women below.
        assertEquals("6", next.getStringExtra("catId"));
        clickRow(sub.categoryRecyclerView, names(sub.categoryList).indexOf("Women"), 0);
        next = shadowOf(sub).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra("catId"));
    }

    @Test
    public void aCategoryReplyThatBreaksPartWayShowsTheCategoriesItRead() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("navItemIndex", 1)).setup().get();
        CategoriesFragment fragment = home.categoriesFragment;
        // Waiting for more than one entry means the single entry asserted below shows the list was
        // replaced by the new parse, not left as it was.
        waitUntil("the categories", () -> fragment.categoryList.size() > 1);
        // queued records the reload request as it enters Volley's queue, before the server has
        // answered it.
        Request<?> reload = queued(() -> fragment.getDrawerCategory(AppConfig.URL_MAIN, AppConfig.DOMAIN,
                AppConfig.WEB_URL, AppConfig.STORE_ID, AppConfig.TOKEN)).get(0);

        // Its reply, in place of the server's: the second entry lacks is_children, so the parse
        // stops after the first.
        Method deliver = StringRequest.class.getDeclaredMethod("deliverResponse", String.class);
        // deliverResponse is protected in StringRequest; calling it by reflection runs the
        // fragment's listener on the body given here.
        deliver.setAccessible(true);
        deliver.invoke(reload, "{\"response\":[{\"status\":\"1\"}],\"data\":[{\"success\":true,\"categories\":["
                + "{\"category_name\":\"Grocery\",\"id\":\"1\",\"is_children\":1},"
                + "{\"category_name\":\"Fashion\",\"id\":\"2\"}]}]}");
        // Cancelling keeps Volley from delivering the server's real reply afterwards, which would
        // overwrite the result being checked.
        reload.cancel();
        assertEquals(List.of("Grocery"), names(fragment.categoryList));
        // The recycler shows the same single row, so the view was refreshed from the partly read
        // list.
        assertEquals(List.of("Grocery"), texts(fragment.categoryRecyclerView, R.id.txtCategoryName));
    }

    private ProductListActivity productList(String catId, int expected) {
        Intent intent = new Intent(app, ProductListActivity.class).putExtra("catId", catId).putExtra("catName", "x");
        ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
        // productList is a static field, so the wait is for the exact count this category's reply
        // brings.
        waitUntil("the products", () -> ProductListActivity.productList.size() == expected);
        return list;
    }

    @Test
    public void aCategorysProductsAreListedAndAFilterPickNarrowsThem() {
        // Women (7): Linen Kurta (brand Weave), two silk scarves.
        ProductListActivity list = productList("7", 3);
        // Category 7's three products in the order the server returns them.
        assertEquals(List.of("Linen Kurta", "Silk Scarf - Red", "Silk Scarf - Blue"), names(ProductListActivity.productList));

        list.findViewById(R.id.btnFilter).performClick();
        Intent filterIntent = shadowOf(list).getNextStartedActivity();
        // The filter screen is built from the intent the list started, which carries this
        // category's filter groups.
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, filterIntent).setup().get();
        // The first group (Brand) is open; its values are those of this category's products.
        ListView values = filter.findViewById(R.id.valueListView);
        assertEquals(1, values.getCount());
        assertEquals("Weave", values.getItemAtPosition(0));
        // performItemClick with a null view runs the list's item listener as a tap on position 0
        // would, picking Weave.
        values.performItemClick(null, 0, 0);
        filter.findViewById(R.id.btnApply).performClick();
        // Apply ends the filter screen with RESULT_OK and the picks in its result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());

        // receiveResult hands the filter's result intent to the list's onActivityResult, as coming
        // back from the filter screen would, and that sends the filtered request.
        shadowOf(list).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        waitUntil("the filtered list", () -> ProductListActivity.productList.size() == 1);
        assertEquals(List.of("Linen Kurta"), names(ProductListActivity.productList));
        // The server echoes the pick, so a second filter visit shows it ticked.
        assertTrue(ProductListActivity.filterGroupList.get(0).getFilterValues().get(0).isSelected());
    }

    @Test
    public void aRetriedPageRequestAsksForTheSamePage() throws Exception {
        // Building the screen inside queued captures every request it sends on start; exactly one
        // is expected, the first page.
        List<Request<?>> sent = queued(() -> productList("4", 3));
        assertEquals(1, sent.size());
        // Volley builds the body again for each attempt: a retry of page 1 asks for page 1 again.
        List<String> retried = Arrays.asList(new String(sent.get(0).getBody(), StandardCharsets.UTF_8).split("&"));
        // The body is the url-encoded form, split on & into name=value pairs, and page=1 must be
        // among them.
        assertTrue(retried.toString(), retried.contains("page=1"));
        // pageCount is still 1 after getBody was called again, so building the body does not move
        // on to the next page.
        assertEquals(1, ProductListActivity.pageCount);
    }

    @Test
    public void aSortPickReordersTheList() {
        ProductListActivity list = productList("4", 3);
        // The expected Z-A order is worked out from the current names, compared in lower case so
        // letter case does not change it.
        List<String> zToA = new ArrayList<>(names(ProductListActivity.productList));
        // reversed() turns the case-insensitive A-Z order into Z-A.
        zToA.sort(Comparator.comparing((String n) -> n.toLowerCase(Locale.ROOT)).reversed());

        list.findViewById(R.id.btnSort).performClick();
        // The sort dialog's holder view is the options ListView; its adapter is wrapped in a
        // HeaderViewListAdapter, so the RadioAdapter is unwrapped from it.
        ListView options = (ListView) ProductListActivity.dialogPlus.getHolderView();
        RadioAdapter adapter = (RadioAdapter) ((HeaderViewListAdapter) options.getAdapter()).getWrappedAdapter();
        int pick = names(ProductListActivity.sortList).indexOf("Name (Z - A)");
        // getView builds a fresh row for the pick; clicking its radio runs the adapter's pick
        // handling as a tap in the dialog would.
        adapter.getView(pick, null, options).findViewById(R.id.radio).performClick();
        // The sorted list arrives as a new reply from the server, hence the wait rather than a
        // direct check.
        waitUntil("the sorted list", () -> names(ProductListActivity.productList).equals(zToA));
        // Moves the app's clock on by 1 s so its delayed steps run, after which the dialog must be
        // closed.
        idleFor(1000);
        assertFalse(ProductListActivity.dialogPlus.isShowing());
    }

    @Test
    public void addingFromTheGridRaisesTheCartCount() throws Exception {
        ProductListActivity list = productList("4", 3);
        // badgeCount gives "" for a zero count, so a fresh cart shows no number.
        assertEquals("", badgeCount(list));

        clickRow(list.productRecyclerView, 0, R.id.btnAddToCart);
        // The add goes to the server; the session's count changes only once the reply is handled.
        waitUntil("the cart count", () -> "1".equals(session.getCartCount()));
        assertEquals("1", badgeCount(list));
        // The first add creates an order whose id replaces the "0" set in setUp.
        assertFalse(session.getCartOrderId().equals("0"));
    }

    @Test
    public void aRowShowsItsOwnProductsCartStateAfterARebindOrASort() {
        ProductListActivity list = productList("4", 3);
        clickRow(list.productRecyclerView, 0, R.id.btnAddToCart);
        waitUntil("the cart count", () -> "1".equals(session.getCartCount()));
        // The same product bound again keeps its stepper.
        list.productAdapter.notifyDataSetChanged();
        // After notifyDataSetChanged rebinds every row, only row 0, the product added, shows its
        // quantity stepper; the stepper must not move to another row.
        assertEquals(List.of(View.VISIBLE, View.GONE, View.GONE), shown(list, R.id.layoutAddToCart));
        // txtQty reads 1 on every row, also on rows whose stepper is hidden.
        assertEquals(List.of("1", "1", "1"), texts(list.productRecyclerView, R.id.txtQty));

        // A sort binds the rows to the new reply's products, none of them added from this list.
        list.findViewById(R.id.btnSort).performClick();
        ListView options = (ListView) ProductListActivity.dialogPlus.getHolderView();
        RadioAdapter adapter = (RadioAdapter) ((HeaderViewListAdapter) options.getAdapter()).getWrappedAdapter();
        int pick = names(ProductListActivity.sortList).indexOf("Name (Z - A)");
        // Kept before the sort; the wait below takes its absence from the list as the sign that
        // the sorted reply has arrived.
        Product added = ProductListActivity.productList.get(0);
        adapter.getView(pick, null, options).findViewById(R.id.radio).performClick();
        waitUntil("the sorted list", () -> !ProductListActivity.productList.contains(added)
                && ProductListActivity.productList.size() == 3);
        // None of the new reply's products were added from this list, so no row may keep a stepper
        // from its earlier binding.
        assertEquals(List.of(View.GONE, View.GONE, View.GONE), shown(list, R.id.layoutAddToCart));
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.VISIBLE), shown(list, R.id.btnAddToCart));
    }

    @Test
    public void aGroupedPriceIsAddedAndRemovedWithoutACrash() {
        ProductListActivity list = productList("4", 3);
        // A net price with a thousands separator: the row shows it as given, and the add and
        // remove below must go through with it in place.
        ProductListActivity.productList.get(0).setNetprice("1,225.00");
        list.productAdapter.notifyItemChanged(0);
        // The row shows the session's currency code, a space, then the price text unchanged, e.g.
        // "INR 1,225.00" when the code is INR.
        assertEquals(session.getCurrencyCode() + " 1,225.00", texts(list.productRecyclerView, R.id.txtNetAmount).get(0));

        clickRow(list.productRecyclerView, 0, R.id.btnAddToCart);
        waitUntil("the cart count", () -> "1".equals(session.getCartCount()));
        // imgRemove on the same row takes the line back out; the count returning to "0" marks that
        // as done.
        clickRow(list.productRecyclerView, 0, R.id.imgRemove);
        waitUntil("the emptied cart", () -> "0".equals(session.getCartCount()));
    }

    @Test
    public void aFailedFirstAddShowsTheAddButtonAgainAndSaysSo() {
        ProductListActivity list = productList("4", 3);
        // Nothing listens on port 1: the add fails as with no network.
        list.productAdapter.mainUrl = "http://localhost:1/";
        // mainUrl was changed on this adapter only, so its add request goes to port 1 while the
        // screen's other requests keep the real server.
        clickRow(list.productRecyclerView, 0, R.id.btnAddToCart);
        // The first toast marks that the failed reply has been handled.
        waitUntil("the error", () -> ShadowToast.getLatestToast() != null);
        // Every row is back to its add button and no stepper shows, so a failed first add leaves
        // no row half-added.
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.VISIBLE), shown(list, R.id.btnAddToCart));
        assertEquals(List.of(View.GONE, View.GONE, View.GONE), shown(list, R.id.layoutAddToCart));
        // The session count stays at the "0" set in setUp.
        assertEquals("0", session.getCartCount());
    }

    /** The visibility of the view with that id in each product row. */
    private static List<Integer> shown(ProductListActivity list, int id) {
        // Idling first lets pending layout and binding finish before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < list.productRecyclerView.getChildCount(); i++) {
            // Positions 0 to childCount - 1 are taken to be the rows on screen, as with these
            // three-row lists.
            View row = list.productRecyclerView.findViewHolderForAdapterPosition(i).itemView;
            shown.add(row.findViewById(id).getVisibility());
        }
        return shown;
    }

    /** The count the cart icon's badge shows ("" when none). */
    private static String badgeCount(ProductListActivity list) throws Exception {
        // The cart menu icon is a LayerDrawable whose ic_badge layer is the BadgeDrawable holding
        // the count.
        LayerDrawable icon = (LayerDrawable) list.mToolbar.getMenu().findItem(R.id.action_cart).getIcon();
        BadgeDrawable badge = (BadgeDrawable) icon.findDrawableByLayerId(R.id.ic_badge);
        // mCount is private and holds the count as text, so it is read by reflection.
        Field count = BadgeDrawable.class.getDeclaredField("mCount");
        count.setAccessible(true);
        String shown = (String) count.get(badge);
        // A count of "0" comes back as "", matching what the badge shows.
        return shown.equals("0") ? "" : shown;
    }

    private SearchActivity search(String query) {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(app, SearchActivity.class).putExtra("webUrl", AppConfig.WEB_URL)).setup().get();
        ((EditText) search.findViewById(R.id.inputSearch)).setText(query);
        search.findViewById(R.id.btnSearch).performClick();
        return search;
    }

    @Test
    public void aSearchFindsTheProductsWhoseNamesMatch() {
        // The expected hits are the server's products whose names contain "tea" in any letter
        // case, kept in data order for an exact comparison.
        List<String> expected = new ArrayList<>();
        for (JsonElement e : server.getData().getAsJsonArray("products")) {
            String name = e.getAsJsonObject().get("name").getAsString();
            if (name.toLowerCase(Locale.ROOT).contains("tea")) expected.add(name);
        }
        // Checks the data the test relies on: exactly two product names match.
        assertEquals(2, expected.size());

        SearchActivity search = search("Tea");
        waitUntil("the results", () -> search.productList.size() > 0);
        assertEquals(expected, names(search.productList));
        // The adapter holds the same two, so the list view was refreshed along with the data.
        assertEquals(2, search.productRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void anEmptySearchSendsNothing() {
        // The activity is collected into a list because the lambda cannot assign a local variable.
        List<SearchActivity> opened = new ArrayList<>();
        // The whole action, including 500 ms of app clock after the tap, runs inside queued, so a
        // send delayed by that much would still be counted.
        assertEquals(0, queued(() -> {
            opened.add(search("   "));
            // A query of spaces only is refused with the enter-text message.
            assertEquals(app.getString(R.string.browse_search_enter_text), ShadowToast.getTextOfLatestToast());
            idleFor(500);
        }).size());
        // No results were stored either.
        assertEquals(0, opened.get(0).productList.size());
    }
}
