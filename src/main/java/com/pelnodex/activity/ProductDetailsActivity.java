/*
 * Builds the product screen by reading the logged-in customer id from the local database, giving
 * three library fragments (details, related, reviews) the app's endpoints, product id and customer
 * id, and committing them into their containers. The details and review settings go on the
 * fragment instances. RelatedFragment's settings and its adapter go on static fields shared by the
 * class. The calls run in a set order: onCreate configures and commits, onPostCreate attaches the
 * related adapter and starts the details and related loads, and onResume reloads the reviews every
 * time. Tapping a related product in either adapter opens a new instance of this screen.
 */
package com.pelnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.pelnodex.R;
import com.pelnodex.app.AppConfig;
import com.almebex.app.lib.adapter.GridProductAdapter;
import com.almebex.app.lib.adapter.GridRelatedProductAdapter;
import com.almebex.app.lib.fragment.product.DetailsFragment;
import com.almebex.app.lib.fragment.product.RelatedFragment;
import com.almebex.app.lib.fragment.product.ReviewFragment;
import com.almebex.app.lib.helper.CustomItemClickListener;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;

import java.util.HashMap;

/**
 * The product screen: the details, the related products and the reviews stacked in one scroll
 * view. It fills each fragment's settings before the fragment's view is made, then starts their
 * loads. Extras: "productId", or "pageSlug" for a product link.
 */
public class ProductDetailsActivity extends com.almebex.app.lib.activity.ProductDetailsActivity {

    /**
     * These are fields so that onPostCreate and onResume work on the same fragment instances
     * committed in onCreate.
     */
    public DetailsFragment detailsFragment;
    public RelatedFragment relatedFragment;
    public ReviewFragment reviewFragment;
    private SessionManager session;
    /**
     * This keeps "0" when nobody is logged in, and that value is what every fragment and adapter
     * receives as the customer.
     */
    private String customerId = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.product_details_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        session = new SessionManager(this, AppConfig.PREF_NAME);
        SQLiteHandler db = new SQLiteHandler(this, AppConfig.DB_NAME);
        // The stored user is read only for a logged-in session; otherwise customerId keeps its "0"
        // default.
        if (session.isLoggedIn()) {
            HashMap<String, String> user = db.getUserDetails();
            customerId = user.get("customerId");
        }

        // A missing extra gives "0", so a screen opened by pageSlug alone still hands the
        // fragments a product id.
        String productId = getIntent().hasExtra("productId") ? getIntent().getStringExtra("productId") : "0";
        // Static: a screen opened by id must clear the slug a product link left behind.
        pageSlug = getIntent().hasExtra("pageSlug") ? getIntent().getStringExtra("pageSlug") : "";

        detailsFragment = new DetailsFragment();
        detailsFragment.session = session;
        detailsFragment.db = db;
        detailsFragment.mainUrl = AppConfig.URL_MAIN;
        detailsFragment.domain = AppConfig.DOMAIN;
        detailsFragment.webUrl = AppConfig.WEB_URL;
        detailsFragment.storeId = AppConfig.STORE_ID;
        detailsFragment.token = AppConfig.TOKEN;
        detailsFragment.proId = productId;
        detailsFragment.customerId = customerId;
        // The details fragment holds this adapter, and its click handler reads the tapped product
        // back from that same adapter by position.
        detailsFragment.mRelatedProductAdapter = new GridRelatedProductAdapter(this, session, AppConfig.URL_MAIN,
                AppConfig.DOMAIN, AppConfig.WEB_URL, AppConfig.STORE_ID, AppConfig.TOKEN, customerId,
                new CustomItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        openProduct(detailsFragment.mRelatedProductAdapter.getItem(position).getId());
                    }
                }, true);
        // This is set on the class itself, so it holds for every DetailsFragment, not only the one
        // made here.
        DetailsFragment.cartListActivity = CartListActivity.class;

        // These are static: they are set before any RelatedFragment instance exists and are shared
        // by all of them, so opening another product screen overwrites them for any product screen
        // still on the back stack.
        RelatedFragment.session = session;
        RelatedFragment.mainUrl = AppConfig.URL_MAIN;
        RelatedFragment.domain = AppConfig.DOMAIN;
        RelatedFragment.webUrl = AppConfig.WEB_URL;
        RelatedFragment.storeId = AppConfig.STORE_ID;
        RelatedFragment.token = AppConfig.TOKEN;
        RelatedFragment.proId = productId;
        RelatedFragment.customerId = customerId;
        // The adapter wraps RelatedFragment.productList, the same static list the click handler
        // indexes, so a tapped position maps to the product in that row.
        RelatedFragment.productAdapter = new GridProductAdapter(this, RelatedFragment.productList, session, AppConfig.URL_MAIN,
                AppConfig.DOMAIN, AppConfig.WEB_URL, AppConfig.STORE_ID, AppConfig.TOKEN, customerId,
                new CustomItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        openProduct(RelatedFragment.productList.get(position).getId());
                    }
                }, false);
        // Only db is set on the instance; everything else this fragment uses was set statically
        // above.
        relatedFragment = new RelatedFragment();
        relatedFragment.db = db;

        reviewFragment = new ReviewFragment();
        reviewFragment.session = session;
        reviewFragment.db = db;
        reviewFragment.mainUrl = AppConfig.URL_MAIN;
        reviewFragment.domain = AppConfig.DOMAIN;
        reviewFragment.webUrl = AppConfig.WEB_URL;
        reviewFragment.storeId = AppConfig.STORE_ID;
        reviewFragment.token = AppConfig.TOKEN;
        reviewFragment.proId = productId;
        reviewFragment.customerId = customerId;

        // commitNow runs the transaction before onCreate returns, so all three fragments are
        // attached with their settings already in place.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.detailsContainer, detailsFragment)
                .replace(R.id.relatedContainer, relatedFragment)
                .replace(R.id.reviewsContainer, reviewFragment)
                .commitNow();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After onStart: the fragments' views exist now, and the loads fill them.
        relatedFragment.productRecyclerView.setAdapter(RelatedFragment.productAdapter);
        // The details and related loads start once per screen creation, while the reviews reload
        // on every resume.
        detailsFragment.getProductDetails();
        RelatedFragment.getProductsList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also on the way back from the review form, so a new review shows.
        reviewFragment.getProductReviewData();
    }

    /**
     * Each tap stacks a new instance of this screen and passes only the id, so its onCreate reads
     * no slug.
     */
    private void openProduct(String productId) {
        Intent intent = new Intent(this, ProductDetailsActivity.class);
        intent.putExtra("productId", productId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back and returns to the screen underneath.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
