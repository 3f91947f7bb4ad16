package com.almebex.app.lib.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.almebex.app.lib.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Shows one web page, from either of two sets of extras:
 * "title" and "content": an HTML text (a size chart) shown under that title;
 * "pageSlug" and "webUrl": the store page webUrl + "pages/" + slug, under the "title" extra when
 * one is passed, otherwise under the page's own title once it has loaded.
 */
public class WebViewActivity extends AppCompatActivity {

    public Toolbar mToolbar;
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final String title = getIntent().getStringExtra("title");
        // A missing title shows as blank and is later replaced by the page's own title in
        // onPageFinished. A passed title is kept.
        getSupportActionBar().setTitle(title == null ? "" : title);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (title == null && view.getTitle() != null) {
                    getSupportActionBar().setTitle(view.getTitle());
                }
            }
        });
        // Called after the client is set, so the first page's finish reaches onPageFinished.
        loadPage();
    }

    /** Loads the page the extras name; BlogActivity loads its full "webUrl" instead. */
    protected void loadPage() {
        if (getIntent().hasExtra("pageSlug")) {
            // webUrl must end in a slash, because "pages/" and the slug are appended as they are.
            webView.loadUrl(getIntent().getStringExtra("webUrl") + "pages/" + getIntent().getStringExtra("pageSlug"));
        } else {
            // Relative paths in the HTML resolve against the app's assets, as on the home page.
            webView.loadDataWithBaseURL("file:///android_asset/", getIntent().getStringExtra("content"),
                    "text/html", "utf-8", null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super so the slide-down animation applies to this finish.
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
