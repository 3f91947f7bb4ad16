/*
 * A wait dialog with no title, built in code: a horizontal layout holding a spinner and a message
 * text, with setMessage changing the text.
 */
package com.almebex.app.lib.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A wait dialog: a spinner beside the message, shown while a request runs.
 */
public class ProgressDialog extends Dialog {

    private final TextView txtMessage;

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and taps outside do not close it, so callers must dismiss it themselves.
        setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // 24 dp converted to pixels, e.g. a density of 2.0 gives 48 px.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        txtMessage = new TextView(context);
        // Left padding only, to separate the text from the spinner.
        txtMessage.setPadding(padding, 0, 0, 0);
        layout.addView(txtMessage);
        setContentView(layout);
    }

    public void setMessage(String message) {
        txtMessage.setText(message);
    }
}
