// Stand-in for the AppUpdater SDK (com.github.javiersantos.appupdater), which no registry serves.
// No store is reachable here, so start() reports onFailed(NETWORK_NOT_AVAILABLE), unless a test has
// called setLatestVersionForTest with a version, in which case it reports onSuccess(update, true).
// The callback is posted to the main Looper, so it arrives after start() returns, as a real lookup would.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;

public class AppUpdaterUtils {

    public interface UpdateListener {
        void onSuccess(Update update, Boolean isUpdateAvailable);

        void onFailed(AppUpdaterError error);
    }

    // Null by default: every lookup fails. Tests set a version to make a newer one "available".
    private static volatile String latestVersionForTest;

    private UpdateListener listener;

    public AppUpdaterUtils(Context context) {
    }

    /** For tests only: the version the next lookups report as newer, or null for failure. */
    public static void setLatestVersionForTest(String version) {
        latestVersionForTest = version;
    }

    /**
     * The source is ignored here; the real library uses it to pick where it looks up the latest
     * version.
     */
    public AppUpdaterUtils setUpdateFrom(UpdateFrom updateFrom) {
        return this;
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        final UpdateListener target = listener;
        final String version = latestVersionForTest;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (version != null) {
                    target.onSuccess(new Update(version), true);
                } else {
                    target.onFailed(AppUpdaterError.NETWORK_NOT_AVAILABLE);
                }
            }
        });
    }
}
