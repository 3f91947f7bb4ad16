/*
 * Lists the child categories of a category chosen on the previous screen. onCreate reads the
 * category id and name from the intent and creates the session that the menu's login checks need.
 * It attaches a grid adapter given ProductListActivity as its target class, then calls the
 * inherited getChildCategory with AppConfig values and the id. The options menu routes to home,
 * account, wishlist, cart and search with the same flags and extras as the product list.
 */
package com.pelnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.pelnodex.R;
import com.pelnodex.app.AppConfig;
import com.almebex.app.lib.adapter.GridExpandCategoryAdapter;
import com.almebex.app.lib.helper.SessionManager;

public class SubCategoryGridListActivity extends com.almebex.app.lib.activity.SubCategoryGridListActivity {

    /**
     * Stays null when the intent has no "catId" extra, and is passed to getChildCategory as it is.
     */
    private String catId;
    private String catName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are read only when "catId" is present, so a missing "catName" still leaves
        // the title null.
        if (getIntent().hasExtra("catId")) {
            catId = getIntent().getStringExtra("catId");
            catName = getIntent().getStringExtra("catName");
        }

        // Must exist before any menu item is handled, since account and wishlist call isLoggedIn
        // on it.
        session = new SessionManager(mContext, AppConfig.PREF_NAME);

        getSupportActionBar().setTitle(catName);

        // The adapter is attached before the fetch so the fetched categories have a view to appear
        // in.
        gridExpandCategoryAdapter = new GridExpandCategoryAdapter(mContext, categoryList, ProductListActivity.class);
        categoryRecyclerView.setAdapter(gridExpandCategoryAdapter);

        getChildCategory(AppConfig.URL_MAIN, AppConfig.DOMAIN, AppConfig.WEB_URL,
                AppConfig.STORE_ID, AppConfig.TOKEN, catId);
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
            // finishAffinity plus FLAG_ACTIVITY_CLEAR_TOP leaves HomeActivity as the only screen
            // in the task.
            finishAffinity();
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            return true;
        } else if (id == R.id.action_account) {
            // A logged-in user goes to HomeActivity on navItemIndex 3; a guest gets LoginActivity
            // on top of this screen.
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

        // Items not matched above are passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

}
