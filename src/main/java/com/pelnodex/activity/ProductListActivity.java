/*
 * Shows a grid of products for one category by setting up the inherited list screen with this
 * app's AppConfig values before the first fetch. onCreate reads the category from the launching
 * intent and the logged-in customer id from the local database. It then fills the inherited
 * connection fields, builds the grid adapter whose taps open ProductDetailsActivity, and calls
 * getProductsList last. onResume re-reads the customer id into the adapter, so a login made
 * elsewhere is picked up on return. The options menu routes to the home, account, wishlist, cart
 * and search screens.
 */
package com.pelnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.pelnodex.R;
import com.pelnodex.app.AppConfig;
import com.almebex.app.lib.adapter.GridProductAdapter;
import com.almebex.app.lib.helper.CustomItemClickListener;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;

import java.util.HashMap;

public class ProductListActivity extends com.almebex.app.lib.activity.ProductListActivity {

    /**
     * Defaults to "0" when the intent carries no "catId" extra, and that value is what gets copied
     * into categoryId.
     */
    private String catId = "0";
    /**
     * Stays null without the extra, so the action bar title is then set to null.
     */
    private String catName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are read only when "catId" is present; a "catId" without "catName" still
        // leaves catName null.
        if (getIntent().hasExtra("catId")) {
            catId = getIntent().getStringExtra("catId");
            catName = getIntent().getStringExtra("catName");
        }

        getSupportActionBar().setTitle(catName);

        // Session and database are created before the login check and before the adapter, which
        // receives this session.
        session = new SessionManager(mContext, AppConfig.PREF_NAME);
        db = new SQLiteHandler(mContext, AppConfig.DB_NAME);

        // customerId is assigned only for a logged-in user; otherwise it keeps whatever value the
        // inherited field already holds.
        if (session.isLoggedIn()) {
            HashMap<String, String> user = db.getUserDetails();
            customerId = user.get("customerId");
        }

        mainUrl = AppConfig.URL_MAIN;
        domain = AppConfig.DOMAIN;
        webUrl = AppConfig.WEB_URL;
        storeId = AppConfig.STORE_ID;
        token = AppConfig.TOKEN;

        // categoryId must be set before getProductsList runs below.
        categoryId = catId;

        productAdapter = new GridProductAdapter(mContext, productList, session, AppConfig.URL_MAIN, AppConfig.DOMAIN, AppConfig.WEB_URL,
                AppConfig.STORE_ID, AppConfig.TOKEN, customerId, new CustomItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The position indexes productList, the same list handed to the adapter, so both
                // must stay in step.
                String productId = productList.get(position).getId();
                Intent intent = new Intent(mContext, ProductDetailsActivity.class);
                intent.putExtra("productId", productId);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        }, false);

        productRecyclerView.setAdapter(productAdapter);

        // Called last so the adapter and categoryId are already in place.
        getProductsList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only a logged-in user refreshes the id; if the user is logged out, neither customerId
        // nor the adapter's copy is changed here.
        if (session.isLoggedIn()) {
            HashMap<String, String> user = db.getUserDetails();
            customerId = user.get("customerId");
            productAdapter.customerId = customerId;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_home) {
            Intent intent = new Intent(mContext, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finishAffinity();
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            return true;
        } else if (id == R.id.action_account) {
            // A logged-in user goes to HomeActivity with navItemIndex 3; a guest gets
            // LoginActivity opened on top of this screen instead.
            if (session.isLoggedIn()) {
                Intent intent = new Intent(mContext, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("navItemIndex", 3);
                finishAffinity();
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            } else {
                startActivity(new Intent(mContext, LoginActivity.class));
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
            }
            return true;
        } else if (id == R.id.action_wishlist) {
            // Same routing as the account item, but with navItemIndex 2.
            if (session.isLoggedIn()) {
                Intent intent = new Intent(mContext, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("navItemIndex", 2);
                finishAffinity();
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            } else {
                startActivity(new Intent(mContext, LoginActivity.class));
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
            }
            return true;
        } else if (id == R.id.action_cart) {
            // The cart opens without any login check.
            startActivity(new Intent(mContext, CartListActivity.class));
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
            return true;
        } else if (id == R.id.action_search) {
            Intent intent = new Intent(mContext, SearchActivity.class);
            intent.putExtra("webUrl", AppConfig.WEB_URL);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        }

        // Items not matched above go to the superclass.
        return super.onOptionsItemSelected(item);
    }

}
