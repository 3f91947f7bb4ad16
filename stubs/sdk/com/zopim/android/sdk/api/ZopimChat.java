// Stand-in for the Zopim chat SDK (com.zopim.android.sdk), which no registry serves.
// Here it only keeps the visitor info and pre-chat form in static fields. The app starts
// ZopimChatActivity with a bare Intent, so that activity reads them from here. Nothing is sent
// anywhere.
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;

public final class ZopimChat {

    private static VisitorInfo visitorInfo;
    private static PreChatForm preChatForm;

    private ZopimChat() {
    }

    /** The returned config records the pre-chat form. */
    public static DefaultConfig init(String key) {
        return new DefaultConfig();
    }

    public static void setVisitorInfo(VisitorInfo info) {
        visitorInfo = info;
    }

    public static VisitorInfo getVisitorInfo() {
        return visitorInfo;
    }

    public static PreChatForm getPreChatForm() {
        return preChatForm;
    }

    public static final class DefaultConfig {
        private DefaultConfig() {
        }

        public DefaultConfig preChatForm(PreChatForm form) {
            preChatForm = form;
            return this;
        }
    }
}
