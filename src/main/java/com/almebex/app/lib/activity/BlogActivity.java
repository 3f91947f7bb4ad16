package com.almebex.app.lib.activity;

/**
 * Shows a part of the store's web site (blog, recipes, testimonials) in the web view screen:
 * extras "title" (the toolbar title) and "webUrl" (the full page URL).
 */
public class BlogActivity extends WebViewActivity {

    @Override
    protected void loadPage() {
        // "webUrl" is loaded as given, with nothing prepended.
        webView.loadUrl(getIntent().getStringExtra("webUrl"));
    }
}
