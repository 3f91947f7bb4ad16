package com.pelnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.activity.FilterActivity;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.fragment.CategoriesFragment;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Category;
import com.almebex.app.lib.model.Product;
import com.almebex.app.lib.utils.BadgeDrawable;
import com.android.volley.RequestQueue;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelnodex.activity.HomeActivity;
import com.pelnodex.activity.SearchActivity;
import com.pelnodex.app.AppConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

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

    private Application app;
    private SessionManager session;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        session = new SessionManager(app, AppConfig.PREF_NAME);
        session.setCartSessionId("browse" + System.nanoTime());
        session.setCartOrderId("0");
        session.setCartCount("0");
        // What store/start's show_category_add_cart sets on the splash screen.
        session.setDisplayAddInList(true);
    }

    /** The names of the server's categories under parentId, in data order. */
    private List<String> serverCategories(String parentId) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : server.getData().getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("parent_id").getAsString().equals(parentId)) names.add(c.get("name").getAsString());
        }
        return names;
    }

    private static List<String> names(List<?> list) {
        List<String> names = new ArrayList<>();
        for (Object o : list) names.add(o instanceof Category ? ((Category) o).getName() : ((Product) o).getName());
        return names;
    }

    private static void clickRow(RecyclerView rv, int position, int viewId) {
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        (viewId == 0 ? holder.itemView : holder.itemView.findViewById(viewId)).performClick();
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
        List<String> expected = new ArrayList<>();
        for (JsonElement e : server.getData().getAsJsonArray("products")) {
            String name = e.getAsJsonObject().get("name").getAsString();
            if (name.toLowerCase(Locale.ROOT).contains("tea")) expected.add(name);
        }
        assertEquals(2, expected.size());

        SearchActivity search = search("Tea");
        waitUntil("the results", () -> search.productList.size() > 0);
        assertEquals(expected, names(search.productList));
        assertEquals(2, search.productRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void anEmptySearchSendsNothing() {
        AtomicInteger sent = new AtomicInteger();
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.incrementAndGet();
        };
        queue.addRequestEventListener(listener);
        try {
            SearchActivity search = search("   ");
            assertEquals(app.getString(R.string.browse_search_enter_text), ShadowToast.getTextOfLatestToast());
            idleFor(500);
            assertEquals(0, sent.get());
            assertEquals(0, search.productList.size());
        } finally {
            queue.removeRequestEventListener(listener);
        }
    }
}
