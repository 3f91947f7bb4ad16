/*
 * Shows a message as a long toast. All four kinds look the same, since each method passes the text
 * unchanged to one private method.
 */
package com.almebex.app.lib.helper;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a message as a toast: info, success, warning or error.
 */
public class ToastManager {

    private final Context mContext;

    public ToastManager(Context context) {
        mContext = context;
    }

    public void showInfoMessage(String message) {
        show(message);
    }

    public void showSuccessMessage(String message) {
        show(message);
    }

    public void showWarningMessage(String message) {
        show(message);
    }

    public void showErrorMessage(String message) {
        show(message);
    }

    private void show(String message) {
        // Built on the application context, so whatever Context was passed in serves only to reach
        // it.
        Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
