/*
 * Shows a customer's saved shipping addresses in a single-column RecyclerView, with a toolbar up
 * arrow that leaves through a slide transition. onCreate inflates the layout and sets up the
 * toolbar, then bindActivity looks up the views and configures the list. The static getAddressList
 * posts a Volley request and, when it gets a status "1" response, refreshes the shared static
 * addressList, the count label and addressAdapter. Because the list, adapter, label and customerId
 * are static, every instance shares them, and nothing in this class assigns addressAdapter or
 * customerId.
 */
package com.almebex.app.lib.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.adapter.AddressAdapter;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.GridSpacingItemDecoration;
import com.almebex.app.lib.model.Address;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract, so only subclasses can be launched; they inherit the layout, toolbar and list
 * setup done here.
 */
public abstract class AddressesActivity extends AppCompatActivity {
    private static final String TAG = AddressesActivity.class.getSimpleName();
    public Context mContext;

    public Toolbar mToolbar;
    public static AddressAdapter addressAdapter;
    /**
     * Created once and never replaced, only cleared and refilled, so any holder of this reference
     * sees each refresh.
     */
    public static ArrayList<Address> addressList = new ArrayList<>();
    public CardView btnAddAddress;
    /**
     * Static so the static response handler can reach it; each onCreate overwrites it with the
     * newest activity's view.
     */
    public static TextView txtAddresCount;
    public RecyclerView mRecyclerView;
    /**
     * customerId is read inside getParams when Volley builds the request body, so the value at
     * send time is posted, not the value at call time.
     */
    public static String customerId, customerEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addresses);
        mContext = this;

        mToolbar = findViewById(R.id.toolbar);
        // A zero inset puts the title directly beside the up arrow instead of after the default
        // gap.
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("My Addresses");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must follow setContentView, because every findViewById in bindActivity needs the
        // inflated layout.
        bindActivity();
    }

    private void bindActivity() {
        btnAddAddress = findViewById(R.id.btnAddAddress);
        txtAddresCount = findViewById(R.id.txtAddresCount);

        mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setHasFixedSize(false);
        // A span count of 1 makes the grid lay out as a plain vertical list.
        GridLayoutManager mLayoutManager = new GridLayoutManager(mContext, 1);
        mRecyclerView.setLayoutManager(mLayoutManager);

        int spanCount = 1;
        // Converts 8 dp to pixels for the current screen, e.g. 16 px at a density of 2.0.
        int spacing = dpToPx(8);
        boolean includeEdge = true;
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Posts to mainUrl and refills addressList from "customer_addresses". addressAdapter,
     * txtAddresCount and customerId must already be set, because the response handler and
     * getParams read them directly.
     */
    public static void getAddressList(String mainUrl,
                                      final String domainName,
                                      final String siteUrl,
                                      final String storeId,
                                      final String appToken) {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                mainUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Orders Response: " + response.toString());
                try {
                    JSONObject jObj = new JSONObject(response);
                    // The "status" of the first "response" object decides whether "data" is read.
                    JSONObject respObj = jObj.getJSONArray("response").getJSONObject(0);
                    String status = respObj.getString("status");
                    // status is compared as a string, so only the exact text "1" counts as
                    // success; any other value shows the server's errormsg.
                    if(status.equals("1")){
                        JSONObject object = jObj.getJSONArray("data").getJSONObject(0);
                        // When success is false the list is not cleared, and the label and adapter
                        // below are refreshed with the previous contents.
                        boolean success = object.getBoolean("success");
                        if(success){
                            addressList.clear();
                            JSONArray jArr = object.getJSONArray("customer_addresses");
                            // An empty array leaves the list cleared, so the label reads "0 Saved
                            // Address".
                            if(jArr.length()>0){
                                for(int i=0; i<jArr.length(); i++){
                                    object = jArr.getJSONObject(i);
                                    Address adrs = new Address();
                                    // getString throws JSONException when a key is absent. The
                                    // catch then drops the rest of the response, so only entries
                                    // parsed before the bad one stay in the cleared list; the
                                    // catch refreshes the label and adapter for them.
                                    adrs.setId(object.getString("id"));
                                    adrs.setAddressType(object.getString("shipping_address_type_name"));
                                    adrs.setAddressTypeId(object.getString("shipping_address_type_id"));
                                    adrs.setShipping_first_name(object.getString("shipping_first_name"));
                                    adrs.setShipping_last_name(object.getString("shipping_last_name"));
                                    adrs.setShipping_company_name(object.getString("shipping_company_name"));
                                    adrs.setShipping_gstin(object.getString("shipping_gstin"));
                                    adrs.setShipping_phone(object.getString("shipping_phone"));
                                    adrs.setShipping_address(object.getString("shipping_address"));
                                    adrs.setShipping_country_id(object.getString("shipping_country_id"));
                                    adrs.setShipping_country(object.getString("shipping_country"));
                                    adrs.setShipping_state_id(object.getString("shipping_state_id"));
                                    adrs.setShipping_state_name(object.getString("shipping_state"));
                                    adrs.setShipping_city_id(object.getString("shipping_city_id"));
                                    adrs.setShipping_city_name(object.getString("shipping_city"));
                                    adrs.setShipping_zip(object.getString("shipping_postal_code"));
                                    // Only the exact text "0" means not default; any other value,
                                    // such as "1" or an empty string, marks the address selected.
                                    if(object.getString("is_default").equals("0")){
                                        adrs.setSelected(false);
                                    }else{
                                        adrs.setSelected(true);
                                    }
                                    adrs.setLatitude(object.getString("latitude"));
                                    adrs.setLongitude(object.getString("longitude"));

                                    addressList.add(adrs);
                                }
                            }
                        }
                        // Runs for every status "1" response, whether or not success was true,
                        // e.g. three parsed entries give "3 Saved Address".
                        txtAddresCount.setText(addressList.size()+" Saved Address");
                        addressAdapter.notifyDataSetChanged();
                    }else{
                        String errormsg = respObj.getString("errormsg");
                        // Uses the application context, so the toast needs no reference to a live
                        // activity.
                        Toast.makeText(AppController.getInstance(), errormsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    txtAddresCount.setText(addressList.size()+" Saved Address");
                    addressAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors are only logged; the list, label and adapter keep
                // their current state.
                Log.e(TAG, "Orders Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the customer addresses url
                Map<String, String> params = new HashMap<>();
                // The server dispatches on controller and action, and the store fields come from
                // the final parameters captured by this anonymous class.
                params.put("controller", "customer");
                params.put("action", "get_customer_addresses");
                params.put("store_domain_name", domainName);
                params.put("store_website_url", siteUrl);
                params.put("store_id", storeId);
                params.put("app_token", appToken);
                params.put("customer_id", customerId);
                Log.d("getCustomer", params.toString());
                return params;
            }
        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sends the toolbar up arrow through onBackPressed so it gets the same slide transition as
        // the system back key.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed has finished the activity, so the slide animation
        // applies to this exit.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }


    public int dpToPx(int dp) {
        // Depends on mContext, which onCreate sets before bindActivity calls this; calling it
        // earlier throws a NullPointerException.
        Resources r =  mContext.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its interceptors run on every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
