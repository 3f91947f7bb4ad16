/*
 * Sets up the inherited edit-address form for checkout. onCreate takes the store settings and the
 * session and database names from the intent extras, opens SessionManager and SQLiteHandler under
 * those names, reads the stored customer and shows the GSTIN fields only when the session allows
 * them. It then starts the base's background task. onClick chains the pickers so that a state
 * needs a country and a city needs a state before its list opens.
 */
package com.almebex.app.lib.checkout;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.almebex.app.lib.R;
import com.almebex.app.lib.activity.UpdateAddressActivity;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;

import java.util.HashMap;

/**
 * Edit-address screen of the checkout for the address in the "addressId" extra, configured from
 * the intent extras the address step passes. On save the base closes it, and the address step
 * reloads its list on resume.
 */
public class CheckoutUpdateAddressActivity extends UpdateAddressActivity {

    /**
     * Names of the preferences file and the local database; they stay null when the prefName extra
     * is absent.
     */
    private String prefName, dbName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base's onCreate runs first; the fields set below are read or written only after it.
        super.onCreate(savedInstanceState);

        // The store settings are overwritten only when prefName is present; otherwise they keep
        // whatever values the base gave them.
        if (getIntent().hasExtra("prefName")) {
            prefName = getIntent().getStringExtra("prefName");
            dbName = getIntent().getStringExtra("dbName");
            mainUrl = getIntent().getStringExtra("mainUrl");
            domain = getIntent().getStringExtra("domain");
            webUrl = getIntent().getStringExtra("webUrl");
            storeId = getIntent().getStringExtra("storeId");
            token = getIntent().getStringExtra("token");
        }
        // Read whether or not the other extras are present; a missing extra gives null.
        addressId = getIntent().getStringExtra("addressId");

        session = new SessionManager(mContext, prefName);
        db = new SQLiteHandler(mContext, dbName);

        // With no stored user the map is empty, so both customer fields become null.
        HashMap<String, String> user = db.getUserDetails();
        customerId = user.get("customerId");
        customerEmail = user.get("customerEmail");

        if (session.isShowGstin()) {
            layoutCompanyGSTIN.setVisibility(View.VISIBLE);
        } else {
            layoutCompanyGSTIN.setVisibility(View.GONE);
        }

        // Started last, once the address id, session, database and customer fields are all set.
        new AsyncronusTask().execute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.input_type) {
            showAddressTypeSpinner();
        } else if (id == R.id.input_state) {
            // A state needs a country first; the toast is the only response until one is picked.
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
                // With an empty city list the tap does nothing.
                if (cityList.size() > 0) {
                    showCitySpinner();
                }
            }
        } else if (id == R.id.btnSaveAddress) {
            submitForm();
        }
    }
}
