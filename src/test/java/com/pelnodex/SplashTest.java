/*
 * Drives SplashActivity under Robolectric against the fake store server inherited from
 * AppTestSupport, and checks where the splash screen leads. With the default store settings it
 * should open HomeActivity and finish. A pause-and-return during the wait should still send one
 * request and open home once, while a destroy during the wait should send nothing. Each test that
 * edits the server's store data or the update lookup restores the setting in a finally block, so
 * the tests do not depend on their order.
 */
package com.pelnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.android.volley.Request;
import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.google.gson.JsonObject;
import com.pelnodex.activity.HomeActivity;
import com.pelnodex.activity.SplashActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends AppTestSupport {

    /**
     * Gives the "store" member of the fake server's data. Tests change its properties through this
     * object and put the old values back afterwards.
     */
    private static JsonObject store() {
        return server.getData().getAsJsonObject("store");
    }

    /**
     * Builds and sets up the activity, then idles two seconds so that queued work can run before
     * the test checks for results.
     */
    private SplashActivity startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(2000);
        return splash;
    }

    @Test
    public void startReachesHomeOnTheStoreSettings() {
        SplashActivity splash = startSplash();
        // The peek call leaves the recorded intent in place, so the next line can still take it.
        waitUntil("home", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aReturnDuringTheWaitGoesHomeOnce() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class);
        // Collects the Volley requests sent while the block runs; the block covers setup, the
        // return to the foreground and extra idle time after home opens.
        List<Request<?>> sent = queued(() -> {
            controller.setup();
            idleFor(1000);
            // Stops and brings the activity back one second into the wait. The test then checks
            // that this does not start a second request or a second launch of home.
            controller.pause().stop().restart().resume();
            idleFor(2000);
            waitUntil("home", () -> shadowOf(controller.get()).peekNextStartedActivity() != null);
            idleFor(2000);
        });
        // Exactly one store request went out, even though the activity was resumed twice.
        assertEquals(1, sent.size());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // The call above took the HomeActivity intent, so a null here shows that no second
        // activity was started.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void leavingDuringTheWaitAsksTheStoreNothing() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class);
        List<Request<?>> sent = queued(() -> {
            controller.setup();
            idleFor(1000);
            // The activity is destroyed before the wait ends; the three seconds of idling
            // afterwards give any late work time to run.
            controller.pause().stop().destroy();
            idleFor(3000);
        });
        assertEquals(0, sent.size());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void aNewerVersionOffersTheUpdateAndSkipGoesHome() {
        // Makes the update lookup report a newer version ("9.9") instead of failing. The finally
        // block sets it back to null.
        AppUpdaterUtils.setLatestVersionForTest("9.9");
        try {
            SplashActivity splash = startSplash();
            waitUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(splash.getString(R.string.update_title), shadowOf(dialog).getTitle().toString());
            // While the update dialog is showing, nothing has been launched yet.
            assertNull(shadowOf(splash).peekNextStartedActivity());
            // The negative button is the skip choice, which should lead on to home.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            waitUntil("home", () -> shadowOf(splash).peekNextStartedActivity() != null);
            assertEquals(HomeActivity.class.getName(),
                    shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        } finally {
            AppUpdaterUtils.setLatestVersionForTest(null);
        }
    }

    @Test
    public void expiredStoreShowsTheExpiryDialogAndStays() {
        String expiry = store().get("expiry_date").getAsString();
        // A date in the past makes the store expired. The original date is saved above and
        // restored in the finally block.
        store().addProperty("expiry_date", "2020-01-01");
        try {
            SplashActivity splash = startSplash();
            waitUntil("expiry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(splash.getString(R.string.expiry_title), shadowOf(dialog).getTitle().toString());
            // The expiry message ends with the store's phone number from the same server data.
            assertTrue(shadowOf(dialog).getMessage().toString().endsWith(store().get("phone").getAsString()));
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            store().addProperty("expiry_date", expiry);
        }
    }

    @Test
    public void wrongTokenShowsTheServersErrorAndStays() {
        String token = store().get("token").getAsString();
        // An unknown token makes the server reject the request. The test expects the server's own
        // error text in a toast, not a message starting with "Json error", and expects the splash
        // to stay open.
        store().addProperty("token", "another-app");
        try {
            SplashActivity splash = startSplash();
            waitUntil("error toast", () -> ShadowToast.getTextOfLatestToast() != null);
            assertFalse(ShadowToast.getTextOfLatestToast().startsWith("Json error"));
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertFalse(splash.isFinishing());
        } finally {
            store().addProperty("token", token);
        }
    }
}
