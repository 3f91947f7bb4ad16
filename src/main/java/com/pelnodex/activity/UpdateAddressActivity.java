/*
 * Fills the library's edit-address screen with the app's endpoints, session and database, and with
 * the stored customer's id and email. It shows or hides the GSTIN field as the session says, then
 * starts the background task that loads the data. onClick sends taps on the type, country, state
 * and city fields to their pickers and a tap on save to submitForm.
 */
package com.pelnodex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.pelnodex.R;
import com.pelnodex.app.AppConfig;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;

import java.util.HashMap;

/**
 * Store-specific screen for editing a saved address (opened by AddressAdapter with the extra
 * "addressId"); fills the library base class with this app's endpoints, session and stored user,
 * then loads the master data and the address.
 */
public class UpdateAddressActivity
        extends com.almebex.app.lib.activity.UpdateAddressActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is read after super.onCreate has run, and it is null when the extra is absent.
        addressId = getIntent().getStringExtra("addressId");

        mainUrl = AppConfig.URL_MAIN;
        domain = AppConfig.DOMAIN;
        webUrl = AppConfig.WEB_URL;
        storeId = AppConfig.STORE_ID;
        token = AppConfig.TOKEN;
        session = new SessionManager(mContext, AppConfig.PREF_NAME);
        db = new SQLiteHandler(mContext, AppConfig.DB_NAME);

        // The customer fields are filled from the stored user before the task starts, so the task
        // sees them.
        HashMap<String, String> user = db.getUserDetails();
        customerId = user.get("customerId");
        customerEmail = user.get("customerEmail");

        if (session.isShowGstin()) {
            layoutCompanyGSTIN.setVisibility(View.VISIBLE);
        } else {
            layoutCompanyGSTIN.setVisibility(View.GONE);
        }

        // The task starts last, once every field set above is in place.
        new AsyncronusTask().execute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.input_type) {
            showAddressTypeSpinner();
        } else if (id == R.id.input_state) {
            // State and city are picked in order: a state needs a country and a city needs a
            // state. When the list is empty the tap opens nothing and shows no message.
            if (inputCountry.getText().toString().isEmpty()) {
                Toast.makeText(mContext, "Please select country first", Toast.LENGTH_SHORT).show();
            } else {
                if (stateList.size() > 0) {
                    showStateSpinner();
                }
            }
        } else if (id == R.id.input_country) {
            showCountrySpinner();
        } else if (id == R.id.input_city) {
            if (inputState.getText().toString().isEmpty()) {
                Toast.makeText(mContext, "Please select state first", Toast.LENGTH_SHORT).show();
            } else {
                if (cityList.size() > 0) {
                    showCitySpinner();
                }
            }
        } else if (id == R.id.btnSaveAddress) {
            submitForm();
        }
    }
}
