/*
 * Reports whether the active network is connected, looked up through the application instance.
 */
package com.almebex.app.lib.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.almebex.app.lib.app.AppController;

/**
 * Tells whether the device has a network connection, from the ConnectivityManager.
 */
public class ConnectivityReceiver {

    public static boolean isConnected() {
        // Uses the AppController instance, so it works from any class without a Context argument.
        ConnectivityManager cm = (ConnectivityManager) AppController.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
