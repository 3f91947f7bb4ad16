/*
 * Sets up the inherited search screen for this app: it creates the session and database and reads
 * the customer id when logged in. It then attaches a grid adapter built with AppConfig values,
 * whose item taps open ProductDetailsActivity for the tapped product.
 */
package com.pelnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelnodex.R;
import com.pelnodex.app.AppConfig;
import com.almebex.app.lib.adapter.GridProductAdapter;
import com.almebex.app.lib.helper.CustomItemClickListener;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;

import java.util.HashMap;

public class SearchActivity extends com.almebex.app.lib.activity.SearchActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(mContext, AppConfig.PREF_NAME);
        db = new SQLiteHandler(mContext, AppConfig.DB_NAME);

        if (session.isLoggedIn()) {
            HashMap<String, String> user = db.getUserDetails();
            customerId = user.get("customerId");
        }

        // The adapter is built after the customer lookup because customerId is passed in at
        // construction; a guest leaves the inherited value unchanged.
        productAdapter = new GridProductAdapter(mContext, productList, session, AppConfig.URL_MAIN, AppConfig.DOMAIN, AppConfig.WEB_URL,
                AppConfig.STORE_ID, AppConfig.TOKEN, customerId, new CustomItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The position indexes productList, the list the adapter displays.
                String productId = productList.get(position).getId();
                Intent intent = new Intent(mContext, ProductDetailsActivity.class);
                intent.putExtra("productId", productId);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        }, false);

        productRecyclerView.setAdapter(productAdapter);
    }
}
