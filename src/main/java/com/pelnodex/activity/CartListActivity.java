/*
 * Hosts the library cart screen with this app's settings and decides where checkout goes. Session
 * and database are created once in onCreate. Each onResume then rereads login state, relabels the
 * continue button, builds a fresh adapter and refetches the cart. A logged-in user who taps
 * continue goes to checkout-type selection when store pickup is enabled, or straight to the
 * checkout address otherwise, with the app's configuration passed as extras. A guest goes to login
 * instead.
 */
package com.pelnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelnodex.R;
import com.pelnodex.app.AppConfig;
import com.almebex.app.lib.adapter.CartAdapter;
import com.almebex.app.lib.checkout.CheckoutAddressActivity;
import com.almebex.app.lib.checkout.CheckoutTypeActivity;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;

import java.util.HashMap;

public class CartListActivity extends com.almebex.app.lib.activity.CartListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(mContext, AppConfig.PREF_NAME);
        db = new SQLiteHandler(mContext, AppConfig.DB_NAME);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Login is checked on every resume, so coming back from LoginActivity updates the button
        // label and customer id.
        if (session.isLoggedIn()) {
            HashMap<String, String> user = db.getUserDetails();
            customerId = user.get("customerId");
            btnContinue.setText("Checkout");
        } else {
            btnContinue.setText("Login to Checkout");
        }

        // A new adapter is built on each resume because customerId may have changed since the last
        // one was made.
        cartAdapter = new CartAdapter(mContext,
                productList,
                session,
                AppConfig.URL_MAIN,
                AppConfig.DOMAIN,
                AppConfig.WEB_URL,
                AppConfig.STORE_ID,
                AppConfig.TOKEN,
                customerId,
                CartListActivity.class);

        cartRecyclerView.setAdapter(cartAdapter);
        getCartList(AppConfig.URL_MAIN,
                AppConfig.DOMAIN,
                AppConfig.WEB_URL,
                AppConfig.STORE_ID,
                AppConfig.TOKEN);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btnContinueShopping) {
            Intent homeScreen = new Intent(mContext, HomeActivity.class);
            // finishAffinity closes this activity and those below it that share its affinity, so
            // going back from home does not return to the cart.
            homeScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finishAffinity();
            startActivity(homeScreen);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else if (id == R.id.btnContinue) {
            if (session.isLoggedIn()) {

                if (session.isStorePickUp()) {
                    Intent intent = new Intent(this, CheckoutTypeActivity.class);
                    // The home activity is passed as a class name string built from the package
                    // name plus ".activity.HomeActivity". Both checkout branches send the same
                    // extras and differ only in their target screen.
                    intent.putExtra("homeActivity", mContext.getPackageName() + ".activity.HomeActivity");
                    intent.putExtra("prefName", AppConfig.PREF_NAME);
                    intent.putExtra("dbName", AppConfig.DB_NAME);
                    intent.putExtra("webUrl", AppConfig.WEB_URL);
                    intent.putExtra("mainUrl", AppConfig.URL_MAIN);
                    intent.putExtra("domain", AppConfig.DOMAIN);
                    intent.putExtra("storeId", AppConfig.STORE_ID);
                    intent.putExtra("token", AppConfig.TOKEN);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                } else {
                    Intent intent = new Intent(this, CheckoutAddressActivity.class);
                    intent.putExtra("homeActivity", mContext.getPackageName() + ".activity.HomeActivity");
                    intent.putExtra("prefName", AppConfig.PREF_NAME);
                    intent.putExtra("dbName", AppConfig.DB_NAME);
                    intent.putExtra("webUrl", AppConfig.WEB_URL);
                    intent.putExtra("mainUrl", AppConfig.URL_MAIN);
                    intent.putExtra("domain", AppConfig.DOMAIN);
                    intent.putExtra("storeId", AppConfig.STORE_ID);
                    intent.putExtra("token", AppConfig.TOKEN);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            } else {
                // Guests are sent to login; when they return, onResume rereads the session and
                // relabels the button.
                Intent intent = new Intent(mContext, LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
            }
        }
    }
}
