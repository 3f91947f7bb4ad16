// Stand-in for AdvancedWebView (im.delight.android.webview), which no registry serves.
// Here it is a plain android.webkit.WebView with the two extra members the app calls:
// addPermittedHostname does nothing (navigation is left to the WebViewClient the app sets),
// setDesktopMode switches the user agent.
package im.delight.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the library, unlisted hosts still load in this view.
     */
    public void addPermittedHostname(String hostname) {
    }

    /** Desktop mode drops "Mobile" from the user agent; off restores the default user agent. */
    public void setDesktopMode(boolean enabled) {
        if (enabled) {
            String agent = getSettings().getUserAgentString();
            getSettings().setUserAgentString(agent == null ? null : agent.replace("Mobile", "").replace("  ", " "));
        } else {
            getSettings().setUserAgentString(null);
        }
    }
}
