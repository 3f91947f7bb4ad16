/*
 * Sets up the library's add-address screen with this app's server settings, preferences and local
 * database, and fills in the stored customer's id and email. It then routes taps on the form to
 * the inherited pickers and submit logic. The state picker needs a country to be chosen first, and
 * the city picker needs a state first.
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

public class AddAddressActivity
        extends com.almebex.app.lib.activity.AddAddressActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false when the extra is absent; AddressesActivity sets it only when the
        // customer has no saved addresses yet.
        isDefault = getIntent().getBooleanExtra("isDefault", false);

        mainUrl = AppConfig.URL_MAIN;
        domain = AppConfig.DOMAIN;
        webUrl = AppConfig.WEB_URL;
        storeId = AppConfig.STORE_ID;
        token = AppConfig.TOKEN;
        session = new SessionManager(mContext, AppConfig.PREF_NAME);
        db = new SQLiteHandler(mContext, AppConfig.DB_NAME);

        HashMap<String, String> user = db.getUserDetails();
        customerId = user.get("customerId");
        customerEmail = user.get("customerEmail");

        // The company GSTIN section is shown or hidden from a flag kept in the session
        // preferences.
        if (session.isShowGstin()) {
            layoutCompanyGSTIN.setVisibility(View.VISIBLE);
        } else {
            layoutCompanyGSTIN.setVisibility(View.GONE);
        }

        getCustomerShippingData();

        // Pre-checks the default-address box from the caller's flag.
        checkDefault.setChecked(isDefault);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.input_type) {
            showAddressTypeSpinner();
        } else if (id == R.id.input_state) {
            if (inputCountry.getText().toString().isEmpty()) {
                Toast.makeText(mContext, "Please select country first", Toast.LENGTH_SHORT).show();
            } else {
                // When the state list is empty, tapping opens no picker and shows no message.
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
                // As with states, an empty city list makes the tap do nothing.
                if (cityList.size() > 0) {
                    showCitySpinner();
                }
            }
        } else if (id == R.id.btnSaveAddress) {
            submitForm();
        }
    }
}
