/*
 * Shows the customer's saved addresses using this app's server settings. The list is reloaded from
 * the server on every resume, which includes the first display after onCreate. The add button
 * opens AddAddressActivity and marks the new address as default when the list is empty.
 */
package com.pelnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelnodex.R;
import com.pelnodex.app.AppConfig;
import com.almebex.app.lib.adapter.AddressAdapter;

public class AddressesActivity extends com.almebex.app.lib.activity.AddressesActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intent extras replace the customer id and email only when a customerId extra is present;
        // otherwise the base class values stand.
        if (getIntent().hasExtra("customerId")) {
            customerId = getIntent().getStringExtra("customerId");
            customerEmail = getIntent().getStringExtra("customerEmail");
        }

        btnAddAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, AddAddressActivity.class);
                if (addressList.isEmpty()) {
                    intent.putExtra("isDefault", true);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
            }
        });

        // The adapter takes customerId as it is at this point, so the intent override above must
        // run first.
        addressAdapter = new AddressAdapter(mContext,
                addressList,
                AppConfig.URL_MAIN,
                AppConfig.DOMAIN,
                AppConfig.WEB_URL,
                AppConfig.STORE_ID,
                AppConfig.TOKEN,
                customerId,
                UpdateAddressActivity.class);

        mRecyclerView.setAdapter(addressAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAddressList(AppConfig.URL_MAIN,
                AppConfig.DOMAIN,
                AppConfig.WEB_URL,
                AppConfig.STORE_ID,
                AppConfig.TOKEN);
    }
}
