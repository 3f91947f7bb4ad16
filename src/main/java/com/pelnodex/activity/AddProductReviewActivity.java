/*
 * Gives the library's product review screen the customer's name and email from the local database,
 * but only when the session is logged in. Otherwise those fields keep whatever the base class set.
 */
package com.pelnodex.activity;

import android.os.Bundle;

import com.pelnodex.app.AppConfig;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;

import java.util.HashMap;

public class AddProductReviewActivity extends com.almebex.app.lib.activity.AddProductReviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager session = new SessionManager(mContext, AppConfig.PREF_NAME);
        SQLiteHandler db = new SQLiteHandler(mContext, AppConfig.DB_NAME);

        if (session.isLoggedIn()) {
            HashMap<String, String> user = db.getUserDetails();
            mCustomerName = user.get("customerName");
            mCustomerEmail = user.get("customerEmail");
        }
    }
}
