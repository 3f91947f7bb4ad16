package com.pelnodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.app.AppController;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.facebook.internal.FacebookInitProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelnodex.activity.SplashActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

/**
 * What the app's tests share: the store server stand-in started in-process on a free port, with
 * the app's store.url setting pointed at it, a way to let the app's requests come back, and the
 * look-ups and taps on the app's views that the tests use.
 */
public abstract class AppTestSupport {

    /**
     * Static, so it starts when the class is first loaded, before any test builds an activity.
     * Every test then shares this one server and its data.
     */
    protected static final StoreServer server = startServer();

    private static StoreServer startServer() {
        // Port 0 leaves the choice of port to the server; the port actually used is read back
        // below.
        StoreServer started = StoreServer.start(0);
        System.setProperty("store.url", "http://localhost:" + started.getPort() + "/");
        return started;
    }

    /**
     * On a device the manifest's providers start the Facebook SDK and Picasso; Robolectric starts
     * no providers by itself.
     */
    @Before
    public void startProviders() {
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.pelnodex.FacebookInitProvider");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.pelnodex.com.squareup.picasso");
    }

    /**
     * Runs the main looper until the condition holds: Volley answers on its own threads and
     * delivers on the main looper.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time, because the replies come from Volley's
        // own threads, which run in real time. The limit is 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each pass drains the main looper so delivered replies run, then sleeps 10 ms to give
            // the network threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more drain after the condition holds, so work posted by the reply that satisfied it
        // also runs before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock run on, for its delayed steps. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Starts the app as it starts: the splash screen loads the store's settings into the session,
     * then goes on to its next screen.
     */
    protected static void loadStoreSettings() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the looper clock 2 s for the splash screen's delayed step; the wait below then
        // lets its request come back.
        idleFor(2000);
        waitUntil("the store's settings", () -> shadowOf(splash).getNextStartedActivity() != null);
    }


    /** The requests the action sends to the app's queue. */
    protected static List<Request<?>> queued(Runnable action) {
        List<Request<?>> sent = new ArrayList<>();
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // Only REQUEST_QUEUED events are collected, so each request counts once whatever events
        // follow it.
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request);
        };
        queue.addRequestEventListener(listener);
        // The listener comes off even if the action throws, so it cannot collect requests from
        // later tests.
        try {
            action.run();
        } finally {
            queue.removeRequestEventListener(listener);
        }
        return sent;
    }

    /** The names of the server's categories under parentId, in data order. */
    protected static List<String> serverCategories(String parentId) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : server.getData().getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            // parent_id is compared as text, so "2" matches the string "2" and also the number 2.
            if (c.get("parent_id").getAsString().equals(parentId)) names.add(c.get("name").getAsString());
        }
        return names;
    }

    /** The first view of the type in the tree under root (root included), or null. */
    protected static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            // Children are searched in order and depth first, so the match returned is the first
            // one in a pre-order walk.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the view with that id in each row the list shows. */
    protected static List<String> texts(RecyclerView list, int id) {
        // Drains first so pending layout has run and the rows exist as children.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        // Only attached children are read, in on-screen order, so rows that are not laid out are
        // missing from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** A finger tap on the middle of the row, for lists that take taps through a touch listener. */
    protected static void tap(RecyclerView list, View row) {
        // A row's left and top are relative to its parent, the list, so these are the list's own
        // coordinates. For example, a row at top 200 with height 100 is tapped at y 250.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN then an UP at the same point, 50 ms apart, reads as a tap and not as a move or a
        // long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
