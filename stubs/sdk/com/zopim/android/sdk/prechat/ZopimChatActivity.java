// Stand-in for the Zopim chat SDK (com.zopim.android.sdk), which no registry serves.
// Here the chat screen is a plain TextView built in code: it says live chat is not available and
// lists the visitor's name and email and the pre-chat form it was given. The app starts it
// with a bare Intent, so these come from what ZopimChat recorded (setVisitorInfo, init, preChatForm).
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StringBuilder text = new StringBuilder("Live chat is not available here.\n\n");

        VisitorInfo visitor = ZopimChat.getVisitorInfo();
        text.append("Name: ").append(shown(visitor == null ? null : visitor.getName())).append('\n');
        text.append("Email: ").append(shown(visitor == null ? null : visitor.getEmail())).append('\n');

        PreChatForm form = ZopimChat.getPreChatForm();
        text.append("\nPre-chat form:\n");
        if (form == null) {
            text.append("(none)\n");
        } else {
            text.append("name: ").append(form.getName()).append('\n');
            text.append("email: ").append(form.getEmail()).append('\n');
            text.append("phone: ").append(form.getPhoneNumber()).append('\n');
            text.append("message: ").append(form.getMessage()).append('\n');
        }

        TextView view = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setText(text.toString());
        setContentView(view);
    }

    private static String shown(String value) {
        return value == null || value.isEmpty() ? "(not given)" : value;
    }
}
