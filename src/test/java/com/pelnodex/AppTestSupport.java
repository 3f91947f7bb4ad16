package com.pelnodex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

/**
 * What the app's tests share: the store server stand-in started in-process on a free port, with
 * the app's store.url setting pointed at it, and a way to let the app's requests come back.
 */
public abstract class AppTestSupport {

    protected static final StoreServer server = startServer();

    private static StoreServer startServer() {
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
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock run on, for its delayed steps. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
