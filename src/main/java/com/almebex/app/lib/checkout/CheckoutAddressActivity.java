/*
 * Lets the customer choose a delivery address at checkout, shows the order totals, and hands over
 * to payment. Each onResume loads country, state and city masters from mainUrl; that reply starts
 * getPageData, which fills the summary and rebuilds addressList, turning address names into ids by
 * matching them against the masters. Continue checks the row at addressPosition, then either
 * fetches serviceable areas for a picker or checks the postal code; both routes end in
 * updateCheckoutDetails, which posts the address and opens payment. The static settings,
 * addressList, addressPosition and one shared progress dialog link these steps.
 */
package com.almebex.app.lib.checkout;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.adapter.AddressRadioAdapter;
import com.almebex.app.lib.app.AppConfig;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.GridSpacingItemDecoration;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.RecyclerTouchListener;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Address;
import com.almebex.app.lib.model.Masters;
import com.almebex.app.lib.utils.SearchableListDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for four views itself by comparing view ids in onClick; the address rows use a
 * separate touch listener instead.
 */
public class CheckoutAddressActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Log tag, also used as the fragment tag when the area picker is shown.
     */
    private static final String TAG = CheckoutAddressActivity.class.getSimpleName();

    private SessionManager session;
    private ProgressDialog pDialog;
    private SQLiteHandler db;

    private RecyclerView addressRecyclerView;
    private AddressRadioAdapter addressAdapter;
    private Button btnContinue;
    private TextView btnPriceDetails, btnAddNewAddress;

    /**
     * Index into addressList of the row last tapped; it starts at 0, so with no tap the first
     * address is used. Continue, checkPincode, getShippingAreaList and updateCheckoutDetails all
     * read it, so it must stay within addressList's size when those run.
     */
    private int addressPosition=0;
    /**
     * Static, so these outlive this activity instance. deliveryModeId may come from the intent and
     * is then replaced by the server's store_delivery_mode_id; allowCheckout is set only by
     * getPageData. Continue refuses to proceed while either is "0".
     */
    public static String deliveryModeId="0", allowCheckout = "0";
    private Context mContext;
    private Toolbar mToolbar;

    private TextView txtAmount, txtShipping, txtTax, txtSubTotal, txtBundleDiscount;
    private LinearLayout layoutOrderSummary;
    private RelativeLayout btnOrderSummary, viewDiscount, viewShipping, viewTax;
    private TextView txtShippingName, txtTotalAmount;

    /**
     * Static connection and store settings, copied from the intent only when it carries
     * "homeActivity"; otherwise the values left by an earlier instance are used. prefName and
     * dbName pick the session and local database, webUrl and mainUrl are the two request bases,
     * and all seven are forwarded to every screen this one opens.
     */
    public static String prefName, dbName, mainUrl, domain, webUrl, storeId, token;
    private String customerId, customerEmail;

    /**
     * Master trees of country, then states, then cities, linked through each entry's child list.
     * countryList comes from shipping_country_states and is used for shipping names;
     * billCountryList comes from country_states and is used for payment names.
     */
    public ArrayList<Masters> countryList = new ArrayList<Masters>();
    public ArrayList<Masters> billCountryList = new ArrayList<Masters>();
    /**
     * Same instance the adapter was built with, so it is only cleared and refilled, never
     * replaced.
     */
    public ArrayList<Address> addressList = new ArrayList<>();
    /**
     * Areas returned for the selected address's city; filled by getShippingAreaList and read by
     * the picker, which maps a chosen name back to its entry here.
     */
    public ArrayList<Masters> shippingAreaList = new ArrayList<Masters>();

    /**
     * Set only when an area is picked in showShippingAreaSpinner, and sent by
     * updateCheckoutDetails only in serviceable-area mode.
     */
    public String serviceableAreaId = "0";
    public String serviceableAreaName = "";

    /**
     * Filled only from a failed page-data reply; a successful reply with allow_checkout "0" leaves
     * whatever it held before, and Continue shows that text.
     */
    private String errorMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_address);

        mContext = this;
        // Without the extra, the static value from earlier stays.
        if(getIntent().hasExtra("deliveryModeId")) {
            deliveryModeId = getIntent().getStringExtra("deliveryModeId");
        }

        // All seven are replaced together; the session and database below are opened with prefName
        // and dbName, so these must be set by this point, either from this intent or from an
        // earlier instance.
        if(getIntent().hasExtra("homeActivity")) {
            prefName = getIntent().getStringExtra("prefName");
            dbName = getIntent().getStringExtra("dbName");
            mainUrl = getIntent().getStringExtra("mainUrl");
            domain = getIntent().getStringExtra("domain");
            webUrl = getIntent().getStringExtra("webUrl");
            storeId = getIntent().getStringExtra("storeId");
            token = getIntent().getStringExtra("token");
        }

        mToolbar = findViewById(R.id.toolbar);
        // Removes the inset between the up arrow and the title.
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Select Delivery Address");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // One dialog is shared by every request in this class; the guards in showDialog and
        // hideDialog let each caller show or dismiss it without checking first.
        pDialog = new ProgressDialog(mContext);

        session = new SessionManager(mContext, prefName);

        db = new SQLiteHandler(mContext, dbName);
        // customerId from the local user record goes into every webUrl request; customerEmail is
        // copied into each parsed address as both its shipping and payment email.
        HashMap<String, String> user = db.getUserDetails();
        customerId = user.get("customerId");
        customerEmail = user.get("customerEmail");

        // Loading does not start here; onResume, which follows onCreate, starts it.
        bindActivity();
    }

    private void bindActivity() {
        btnOrderSummary = findViewById(R.id.btnOrderSummary);
        btnOrderSummary.setOnClickListener(this);

        layoutOrderSummary = findViewById(R.id.layoutOrderSummary);

        txtSubTotal = findViewById(R.id.txtSubTotal);
        txtBundleDiscount = findViewById(R.id.txtBundleDiscount);
        txtTax = findViewById(R.id.txtTax);
        txtShipping = findViewById(R.id.txtShipping);
        txtAmount = findViewById(R.id.txtAmount);
        txtShippingName = findViewById(R.id.txtShippingName);
        viewDiscount = findViewById(R.id.viewDiscount);
        viewTax = findViewById(R.id.viewTax);
        viewShipping = findViewById(R.id.viewShipping);
        txtTotalAmount = findViewById(R.id.txtTotalAmount);

        btnPriceDetails = findViewById(R.id.btnPriceDetails);
        btnPriceDetails.setOnClickListener(this);

        addressRecyclerView = findViewById(R.id.addressRecyclerView);
        // The adapter holds this list object, so getPageData's clear, add and notifyDataSetChanged
        // calls are what refresh the rows.
        addressAdapter = new AddressRadioAdapter(mContext, addressList);
        addressRecyclerView.setHasFixedSize(false);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        addressRecyclerView.setLayoutManager(mLayoutManager);

        // 8 dp of spacing, turned into pixels by dpToPx, for a one-column layout.
        int spacing = 8;
        addressRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(spacing), true));
        addressRecyclerView.setItemAnimator(new DefaultItemAnimator());
        addressRecyclerView.setAdapter(addressAdapter);

        // A tap only records the position; nothing is sent until Continue. Long presses do
        // nothing.
        addressRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), addressRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                addressPosition = position;
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(this);

        btnAddNewAddress = findViewById(R.id.btnAddNewAddress);
        btnAddNewAddress.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // btnPriceDetails only shows the summary panel, while btnOrderSummary toggles it between
        // visible and gone.
        int id = v.getId();
        if (id == R.id.btnPriceDetails) {
            layoutOrderSummary.setVisibility(View.VISIBLE);

        } else if (id == R.id.btnOrderSummary) {

            if(layoutOrderSummary.getVisibility() == View.GONE) {
                layoutOrderSummary.setVisibility(View.VISIBLE);
            } else {
                layoutOrderSummary.setVisibility(View.GONE);
            }

        } else if (id == R.id.btnContinue) {

            // Checked before any address work. Both flags come from getPageData, so until its
            // reply arrives the statics still hold their previous values.
            if(allowCheckout.equals("0") || deliveryModeId.equals("0")) {
                Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
            } else {
                // With no saved address, Continue goes straight to the add-address screen with
                // isDefault set.
                if(addressList.size() > 0) {
                    Address address = addressList.get(addressPosition);

                    String shipping_first_name = address.getShipping_first_name();
                    String shipping_last_name = address.getShipping_last_name();
                    String shipping_phone = address.getShipping_phone();
                    String shipping_address = address.getShipping_address();

                    String shipping_addressType = address.getAddressType();

                    String shipping_country = address.getShipping_country();
                    String shipping_state_name = address.getShipping_state_name();
                    String shipping_city_name = address.getShipping_city_name();
                    String shipping_zip = address.getShipping_zip();

                    String payment_first_name = address.getPayment_first_name();
                    String payment_last_name = address.getPayment_last_name();
                    String payment_address = address.getPayment_address();
                    String payment_country = address.getPayment_country();
                    String payment_state_name = address.getPayment_state_name();
                    String payment_city_name = address.getPayment_city_name();
                    String payment_zip = address.getPayment_zip();

                    // Sixteen fields must be non-empty: nine shipping ones including the address
                    // type, and seven payment ones; payment phone is not among them. getPageData
                    // blanks a state or city name that did not match its master list, so such an
                    // address fails here. For example, a matched shipping country with states
                    // loaded but a state name absent from them gives an empty state name and sends
                    // the user to the update screen.
                    if (!shipping_first_name.isEmpty() && !shipping_last_name.isEmpty() && !shipping_phone.isEmpty()
                            && !shipping_address.isEmpty() && !shipping_addressType.isEmpty() && !shipping_country.isEmpty()
                            && !shipping_state_name.isEmpty() && !shipping_city_name.isEmpty() && !shipping_zip.isEmpty()
                            && !payment_first_name.isEmpty() && !payment_last_name.isEmpty() && !payment_address.isEmpty()
                            && !payment_country.isEmpty() && !payment_state_name.isEmpty() && !payment_city_name.isEmpty() && !payment_zip.isEmpty()) {

                        // Serviceable-area mode needs a city id to fetch areas; otherwise the
                        // postal code is checked instead. Both routes reach updateCheckoutDetails
                        // only on success.
                        if(session.isServiceableArea()) {
                            // A city id of "0" means the city name matched no master entry in
                            // getPageData, or the masters' request failed.
                            if(addressList.get(addressPosition).getShipping_city_id().equals("0")) {
                                Toast.makeText(mContext, "Sorry, Currently we are not serviceable in your selected city", Toast.LENGTH_SHORT).show();
                            } else {
                                getShippingAreaList();
                            }
                        } else {
                            checkPincode();
                        }

                    } else {
                        Toast.makeText(mContext, "Please fill complete details to continue", Toast.LENGTH_SHORT).show();
                        // The update screen receives the address id plus the same store settings;
                        // when the user comes back, onResume reloads masters and addresses, so the
                        // edited address is checked afresh.
                        Intent intent = new Intent(mContext, CheckoutUpdateAddressActivity.class);
                        intent.putExtra("addressId", address.getId());
                        intent.putExtra("prefName", prefName);
                        intent.putExtra("dbName", dbName);
                        intent.putExtra("webUrl", webUrl);
                        intent.putExtra("mainUrl", mainUrl);
                        intent.putExtra("domain", domain);
                        intent.putExtra("storeId", storeId);
                        intent.putExtra("token", token);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
                    }
                } else {
                    Intent intent = new Intent(mContext, CheckoutAddAddressActivity.class);
                    intent.putExtra("prefName", prefName);
                    intent.putExtra("dbName", dbName);
                    intent.putExtra("webUrl", webUrl);
                    intent.putExtra("mainUrl", mainUrl);
                    intent.putExtra("domain", domain);
                    intent.putExtra("storeId", storeId);
                    intent.putExtra("token", token);
                    intent.putExtra("isDefault", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
                }
            }

        } else if (id == R.id.btnAddNewAddress) {
            Intent intent = new Intent(mContext, CheckoutAddAddressActivity.class);

            intent.putExtra("prefName", prefName);
            intent.putExtra("dbName", dbName);
            intent.putExtra("webUrl", webUrl);
            intent.putExtra("mainUrl", mainUrl);
            intent.putExtra("domain", domain);
            intent.putExtra("storeId", storeId);

            // isDefault is sent only when there are no addresses yet, matching the empty-list case
            // under Continue.
            if(addressList.isEmpty()) {
                intent.putExtra("isDefault", true);
            }

            intent.putExtra("token", token);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
        }
    }

    /**
     * Posts the selected address's postal code with the cart identifiers; only a reply with
     * success true goes on to updateCheckoutDetails, and any other outcome leaves the user on this
     * screen with a toast.
     */
    private void checkPincode() {
        // Tag used to cancel the request
        String tag_string = "req_change_password";

        pDialog.setMessage("Please Wait");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                webUrl + AppConfig.PINCODE_CHECK, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Checkout Response: " + response.toString());
                // Dismissed first, so every outcome below, including a JSON error, leaves it
                // closed until updateCheckoutDetails shows it again.
                hideDialog();

                try {
                    // webUrl endpoints wrap their reply in a "response" object holding the success
                    // flag and, on failure, a message.
                    JSONObject jObj = new JSONObject(response);
                    JSONObject jObject = jObj.getJSONObject("response");
                    boolean success = jObject.getBoolean("success");

                    if (success) {
                        updateCheckoutDetails();
                    } else {
                        // Error occurred.
                        String message = jObject.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply only shows the parser's message; the checkout does not
                    // continue.
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Checkout Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, after this method has
                // returned, so addressList and addressPosition are read at send time rather than
                // at enqueue time.
                Map<String, String> params = new HashMap<String, String>();

                // The four cart identifiers are read from the session; the same four start every
                // webUrl request in this class.
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                params.put("shipping_postal_code", addressList.get(addressPosition).getShipping_zip());

                Log.d("params", params.toString());

                return params;
            }

        };
        // The response is not stored in Volley's cache, so a repeat check goes to the server
        // again.
        strReq.setShouldCache(false);
        // Up to 30 seconds for the first attempt, with one retry; the mainUrl requests and
        // getPageData keep Volley's default policy.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string);
    }

    /**
     * Sends the full selected address and order options, then opens the payment screen with the
     * amount the server returns. Reached from checkPincode on success or from the area picker.
     */
    private void updateCheckoutDetails() {
        // Tag used to cancel the request
        String tag_string_req = "req_change_password";

        pDialog.setMessage("Please Wait");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                webUrl + AppConfig.CHECKOUT_UPDATE_DATA, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "CheckOut Response: " + response.toString());
                hideDialog();

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject jObject = jObj.getJSONObject("response");
                    boolean success = jObject.getBoolean("success");

                    if (success) {
                        JSONObject jObjData = jObject.getJSONObject("data");
                        JSONObject orderData = jObjData.getJSONObject("order");

                        // For example, currency_code "INR" and total_payable_amount "499.00" give
                        // "INR 499.00", passed on as payAmount.
                        String payAmount = orderData.getString("currency_code") + " " + orderData.getString("total_payable_amount");

                        Intent intent = new Intent(mContext, CheckoutPaymentActivity.class);
                        intent.putExtra("payAmount", payAmount);

                        // Forwards this activity's own homeActivity extra along with the store
                        // settings.
                        intent.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                        intent.putExtra("prefName", prefName);
                        intent.putExtra("dbName", dbName);
                        intent.putExtra("webUrl", webUrl);
                        intent.putExtra("mainUrl", mainUrl);
                        intent.putExtra("domain", domain);
                        intent.putExtra("storeId", storeId);
                        intent.putExtra("token", token);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

                    } else {
                        // Error occurred.
                        String message = jObject.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Checkout Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                // Three fixed values sent on every call, followed by the delivery mode that
                // getPageData last stored.
                params.put("StoreOrder[checkout_via]", "1");
                params.put("StoreOrder[is_agree_terms]", "1");
                params.put("StoreOrder[subscribe]", "0");
                params.put("StoreOrder[store_delivery_mode_id]", deliveryModeId);

                params.put("StoreOrder[customer_address_id]", addressList.get(addressPosition).getId());

                // In this mode the only route here is the area picker, so these hold the area just
                // chosen.
                if(session.isServiceableArea()) {
                    params.put("StoreOrder[shipping_serviceable_area_id]", serviceableAreaId);
                    params.put("StoreOrder[shipping_serviceable_area]", serviceableAreaName);
                }

                params.put("StoreOrder[latitude]", addressList.get(addressPosition).getLatitude());
                params.put("StoreOrder[longitude]", addressList.get(addressPosition).getLongitude());

                // Every value below is read from the same addressList entry; the ids come from the
                // master matching in getPageData and are "0" where a name did not match.
                params.put("StoreOrder[shipping_first_name]", addressList.get(addressPosition).getShipping_first_name());
                params.put("StoreOrder[shipping_last_name]", addressList.get(addressPosition).getShipping_last_name());
                params.put("StoreOrder[shipping_email]", addressList.get(addressPosition).getShipping_email());
                params.put("StoreOrder[shipping_company_name]", addressList.get(addressPosition).getShipping_company_name());
                params.put("StoreOrder[shipping_gstin]", addressList.get(addressPosition).getShipping_gstin());
                params.put("StoreOrder[shipping_phone]", addressList.get(addressPosition).getShipping_phone());
                params.put("StoreOrder[shipping_address]", addressList.get(addressPosition).getShipping_address());

                params.put("StoreOrder[shipping_country_id]", addressList.get(addressPosition).getShipping_country_id());
                params.put("StoreOrder[shipping_state_id]", addressList.get(addressPosition).getShipping_state_id());
                params.put("StoreOrder[shipping_state_name]", addressList.get(addressPosition).getShipping_state_name());

                params.put("StoreOrder[shipping_city_id]", addressList.get(addressPosition).getShipping_city_id());
                params.put("StoreOrder[shipping_city_name]", addressList.get(addressPosition).getShipping_city_name());

                params.put("StoreOrder[shipping_zip]", addressList.get(addressPosition).getShipping_zip());
                params.put("StoreOrder[shipping_address_type_id]", addressList.get(addressPosition).getAddressTypeId());

                params.put("StoreOrder[payment_first_name]", addressList.get(addressPosition).getPayment_first_name());
                params.put("StoreOrder[payment_last_name]", addressList.get(addressPosition).getPayment_last_name());
                params.put("StoreOrder[payment_email]", addressList.get(addressPosition).getPayment_email());
                params.put("StoreOrder[payment_phone]", addressList.get(addressPosition).getPayment_phone());
                params.put("StoreOrder[payment_address]", addressList.get(addressPosition).getPayment_address());

                params.put("StoreOrder[payment_country_id]", addressList.get(addressPosition).getPayment_country_id());
                params.put("StoreOrder[payment_state_id]", addressList.get(addressPosition).getPayment_state_id());
                params.put("StoreOrder[payment_state_name]", addressList.get(addressPosition).getPayment_state_name());

                params.put("StoreOrder[payment_city_id]", addressList.get(addressPosition).getPayment_city_id());
                params.put("StoreOrder[payment_city_name]", addressList.get(addressPosition).getPayment_city_name());

                params.put("StoreOrder[payment_zip]", addressList.get(addressPosition).getPayment_zip());

                // default address
                if(addressList.get(addressPosition).isSelected()) {
                    // isSelected comes from the address's is_default as parsed in getPageData, so
                    // this flag reports whether the chosen address is the saved default.
                    params.put("StoreOrder[default_address_id]", "1");
                } else {
                    params.put("StoreOrder[default_address_id]", "0");
                }

                // Log the params in chunks of 1000 characters
                for (int h = 0; h <= params.toString().length() / 1000; h++) {
                    // Integer division sets the chunk count, and end is capped at the string
                    // length. For a 2,350-character string h runs 0 to 2, logging [0,1000),
                    // [1000,2000) and [2000,2350); a length of exactly 2,000 adds a final empty
                    // chunk.
                    int start = h * 1000;
                    int end = ((h + 1) * 1000) > params.toString().length() ? params.toString().length() : (h + 1) * 1000;
                    Log.v("checkparams", params.toString().substring(start, end));
                }
                return params;
            }

        };
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Checks first because the task's onPreExecute and several request methods each call it.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Dismisses only when showing, so any response path can call it whether or not the dialog is
     * up.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * The toolbar's up arrow runs the back path so it gets the same slide-out animation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home){
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sets the slide animation for the exit that the back press starts.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump's inflation interceptors apply to views inflated in
        // this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Posts the cart identifiers with the current deliveryModeId and customer_address_id "0", then
     * fills the summary views, stores allow_checkout and store_delivery_mode_id, and rebuilds
     * addressList. It must run after the masters are loaded, because each address's names are
     * resolved against countryList and billCountryList; it is called only from
     * getCustomerShippingData's listeners.
     */
    private void getPageData() {
        // Tag used to cancel the request
        String tag_string_req = "req_change_password";

        pDialog.setMessage("Please Wait");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                webUrl + AppConfig.DELIVERY_ADDRESS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "API Response: " + response.toString());
                hideDialog();

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject jObject = jObj.getJSONObject("response");
                    boolean success = jObject.getBoolean("success");
                    // The list is cleared before the success check, and the adapter told. A
                    // failed response leaves no addresses, so btnContinue then opens the
                    // add-address screen, but only if allowCheckout and deliveryModeId pass
                    // first. On failure allowCheckout is forced to "0", so Continue just shows
                    // errorMessage.
                    addressList.clear();
                    addressAdapter.notifyDataSetChanged();
                    if (success) {
                        JSONObject jObjData = jObject.getJSONObject("data");

                        JSONObject orderData = jObjData.getJSONObject("order");
                        String currencyCode = orderData.getString("currency_code");

                        // total_payable_amount goes to both txtAmount and txtTotalAmount, each
                        // prefixed with the currency code.
                        txtAmount.setText(currencyCode + " " + orderData.getString("total_payable_amount"));
                        txtTotalAmount.setText(currencyCode + " " + orderData.getString("total_payable_amount"));
                        txtSubTotal.setText(currencyCode + " " + orderData.getString("total_order_amount"));

                        // The discount row shows only for a positive amount; "0.00" parses to zero
                        // and hides it.
                        if(Float.parseFloat(orderData.getString("total_discount")) > 0) {
                            viewDiscount.setVisibility(View.VISIBLE);
                            txtBundleDiscount.setText(currencyCode + " " + orderData.getString("total_discount"));
                        } else {
                            viewDiscount.setVisibility(View.GONE);
                        }

                        float totalShipping = Float.parseFloat(orderData.getString("total_shipping"));
                        txtShippingName.setText(orderData.getString("shipping_option_name"));

                        // The shipping row stays visible either way; "0" shows "FREE", while "40"
                        // shows the currency code followed by 40.
                        if(totalShipping > 0) {
                            viewShipping.setVisibility(View.VISIBLE);
                            txtShipping.setText(currencyCode + " " + orderData.getString("total_shipping"));
                        } else {
                            viewShipping.setVisibility(View.VISIBLE);
                            txtShipping.setText("FREE");
                        }

                        // Tax row hidden unless positive, like the discount row.
                        if(Float.parseFloat(orderData.getString("total_tax")) > 0) {
                            viewTax.setVisibility(View.VISIBLE);
                            txtTax.setText(currencyCode + " " + orderData.getString("total_tax"));
                        } else {
                            viewTax.setVisibility(View.GONE);
                        }

                        // These replace the values sent with this request, so the next getPageData
                        // posts the server's delivery mode.
                        allowCheckout = jObjData.getString("allow_checkout");
                        deliveryModeId = jObjData.getString("store_delivery_mode_id");

                        JSONArray jsonArray = jObjData.getJSONArray("customer_addresses");
                        // The adapter was told of the cleared list above; it is told again once
                        // the addresses are in. addressPosition is never reset here.
                        if(jsonArray.length() > 0) {
                            // Each entry becomes one Address in the server's array order, which is
                            // the order addressPosition indexes.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jObjAddress = jsonArray.getJSONObject(i);

                                Address addressModel = new Address();
                                addressModel.setId(jObjAddress.getString("id"));

                                addressModel.setAddressType(jObjAddress.getString("shipping_address_type_name"));
                                addressModel.setAddressTypeId(jObjAddress.getString("shipping_address_type_id"));

                                // Only "0" clears the flag; any other is_default value marks the
                                // address as selected.
                                if(jObjAddress.getString("is_default").equals("0")) {
                                    addressModel.setSelected(false);
                                } else {
                                    addressModel.setSelected(true);
                                }

                                addressModel.setShipping_first_name(jObjAddress.getString("shipping_first_name"));
                                addressModel.setShipping_last_name(jObjAddress.getString("shipping_last_name"));
                                // Email comes from the local user record, not from the address
                                // JSON.
                                addressModel.setShipping_email(customerEmail);
                                addressModel.setShipping_company_name(jObjAddress.getString("shipping_company_name"));
                                addressModel.setShipping_gstin(jObjAddress.getString("shipping_gstin"));
                                addressModel.setShipping_phone(jObjAddress.getString("shipping_phone"));
                                addressModel.setShipping_address(jObjAddress.getString("shipping_address"));
                                addressModel.setShipping_zip(jObjAddress.getString("shipping_postal_code"));
                                addressModel.setShipping_country(jObjAddress.getString("shipping_country"));
                                addressModel.setShipping_state_name(jObjAddress.getString("shipping_state"));
                                addressModel.setShipping_city_name(jObjAddress.getString("shipping_city"));
                                addressModel.setLatitude(jObjAddress.getString("latitude"));
                                addressModel.setLongitude(jObjAddress.getString("longitude"));

                                // "0" is the no-match id; it stays when a name has no master
                                // entry, and Continue treats a "0" city id as not serviceable.
                                String shipping_country_id = "0";
                                String shipping_state_id = "0";
                                String shipping_city_id = "0";

                                ArrayList<Masters> arrStates = new ArrayList<Masters>();
                                ArrayList<Masters> arrCities;

                                // Case-insensitive name match with no break: the raw name is
                                // rewritten to the master's spelling, and if two masters share a
                                // name the last id wins while both sets of states are collected.
                                // For example "india" against a master "India" with id "99" gives
                                // id "99" and name "India".
                                for(int m=0; m<countryList.size(); m++) {
                                    if(countryList.get(m).getName().equalsIgnoreCase(jObjAddress.getString("shipping_country"))) {
                                        shipping_country_id = countryList.get(m).getId();
                                        addressModel.setShipping_country(countryList.get(m).getName());
                                        arrStates.addAll(countryList.get(m).getChildList());
                                    }
                                }

                                // Names are blanked only when there is a list to match against. If
                                // the country had no match, arrStates stays empty and the server's
                                // raw state and city names are kept with ids "0", which passes the
                                // empty-field check but fails the serviceable city check.
                                if(arrStates.size() > 0) {
                                    shipping_state_id = "0";
                                    addressModel.setShipping_state_name("");
                                    arrCities = new ArrayList<Masters>();

                                    for(int k=0; k<arrStates.size(); k++) {
                                        if(arrStates.get(k).getName().equalsIgnoreCase(jObjAddress.getString("shipping_state"))) {
                                            shipping_state_id = arrStates.get(k).getId();
                                            addressModel.setShipping_state_name(arrStates.get(k).getName());
                                            arrCities.addAll(arrStates.get(k).getChildList());
                                        }
                                    }

                                    // Same rule one level down: a matched state with cities blanks
                                    // the city name unless one of them matches.
                                    if(arrCities.size() > 0) {
                                        shipping_city_id = "0";
                                        addressModel.setShipping_city_name("");

                                        for(int j=0; j< arrCities.size(); j++) {
                                            if(arrCities.get(j).getName().equalsIgnoreCase(jObjAddress.getString("shipping_city"))) {
                                                shipping_city_id = arrCities.get(j).getId();
                                                addressModel.setShipping_city_name(arrCities.get(j).getName());
                                            }
                                        }
                                    }
                                }

                                addressModel.setShipping_country_id(shipping_country_id);
                                addressModel.setShipping_state_id(shipping_state_id);
                                addressModel.setShipping_city_id(shipping_city_id);

                                addressModel.setPayment_first_name(jObjAddress.getString("payment_first_name"));
                                addressModel.setPayment_last_name(jObjAddress.getString("payment_last_name"));
                                addressModel.setPayment_email(customerEmail);
                                addressModel.setPayment_phone(jObjAddress.getString("payment_phone"));
                                addressModel.setPayment_address(jObjAddress.getString("payment_address"));
                                addressModel.setPayment_zip(jObjAddress.getString("payment_postal_code"));
                                addressModel.setPayment_country(jObjAddress.getString("payment_country"));
                                addressModel.setPayment_state_name(jObjAddress.getString("payment_state"));
                                addressModel.setPayment_city_name(jObjAddress.getString("payment_city"));

                                // The payment side repeats the shipping steps but matches against
                                // billCountryList, the country_states tree, so the two sides can
                                // resolve the same name differently.
                                String payment_country_id = "0";
                                String payment_state_id = "0";
                                String payment_city_id = "0";

                                ArrayList<Masters> arrpStates = new ArrayList<Masters>();
                                ArrayList<Masters> arrpCities;

                                for(int m=0; m<billCountryList.size(); m++) {
                                    if(billCountryList.get(m).getName().equalsIgnoreCase(jObjAddress.getString("payment_country"))) {
                                        payment_country_id = billCountryList.get(m).getId();
                                        addressModel.setPayment_country(billCountryList.get(m).getName());
                                        arrpStates.addAll(billCountryList.get(m).getChildList());
                                    }
                                }

                                if(arrpStates.size() > 0) {
                                    payment_state_id = "0";
                                    addressModel.setPayment_state_name("");
                                    arrpCities = new ArrayList<Masters>();

                                    for(int k=0; k<arrpStates.size(); k++) {
                                        if(arrpStates.get(k).getName().equalsIgnoreCase(jObjAddress.getString("payment_state"))) {
                                            payment_state_id = arrpStates.get(k).getId();
                                            addressModel.setPayment_state_name(arrpStates.get(k).getName());
                                            arrpCities.addAll(arrpStates.get(k).getChildList());
                                        }
                                    }

                                    if(arrpCities.size() > 0) {
                                        payment_city_id = "0";
                                        addressModel.setPayment_city_name("");

                                        for(int j=0; j< arrpCities.size(); j++) {
                                            if(arrpCities.get(j).getName().equalsIgnoreCase(jObjAddress.getString("payment_city"))) {
                                                payment_city_id = arrpCities.get(j).getId();
                                                addressModel.setPayment_city_name(arrpCities.get(j).getName());
                                            }
                                        }
                                    }
                                }

                                addressModel.setPayment_country_id(payment_country_id);
                                addressModel.setPayment_state_id(payment_state_id);
                                addressModel.setPayment_city_id(payment_city_id);

                                addressList.add(addressModel);
                            }
                            addressAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Error occurred.
                        String message = jObject.getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                        allowCheckout = "0";
                        errorMessage = jObject.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "API Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());

                params.put("store_delivery_mode_id", deliveryModeId);

                params.put("customer_address_id", "0");

                Log.d("paramsget", params.toString());

                return params;
            }

        };
        strReq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Uses mainUrl with controller/action parameters, unlike the webUrl endpoints above. Its
     * response wraps "response" and "data" in arrays and reads element 0 of each. It shows no
     * dialog of its own; AsyncronusTask's onPreExecute shows it, and getPageData, which its reply
     * starts, hides it.
     */
    public void getCustomerShippingData() {
        // Tag used to cancel the request
        String tag_string_req = "req_login";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                mainUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Profile Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jArrResponse = jObj.getJSONArray("response");
                    JSONObject jObject = jArrResponse.getJSONObject(0);

                    String status = jObject.getString("status");

                    // Status "1" means the outer call succeeded; any other status shows errormsg
                    // and data is not read.
                    if(status.equals("1")) {
                        JSONArray jArrData = jObj.getJSONArray("data");
                        JSONObject jObjData = jArrData.getJSONObject(0);

                        boolean success = jObjData.getBoolean("success");
                        // Cleared only after status "1", before the inner success check. A failed
                        // outer status or a JSON error before this line keeps the masters from the
                        // previous load, and getPageData matches against those.
                        countryList.clear();
                        billCountryList.clear();
                        if (success) {
                            // country_states builds billCountryList, which the payment side of
                            // each address uses.
                            JSONArray jsonArrCountry = jObjData.getJSONArray("country_states");
                            if(jsonArrCountry.length() > 0) {
                                for (int k = 0; k < jsonArrCountry.length(); k++) {
                                    JSONObject jObjCountry = jsonArrCountry.getJSONObject(k);

                                    // Each country holds its states and each state its cities
                                    // through child lists, which getPageData walks in the same
                                    // order.
                                    Masters modelCountry = new Masters();
                                    modelCountry.setId(jObjCountry.getString("id"));
                                    modelCountry.setName(jObjCountry.getString("country_name"));

                                    ArrayList<Masters> arrState = new ArrayList<Masters>();
                                    JSONArray jsonArrState = jObjCountry.getJSONArray("states");

                                    for (int i = 0; i < jsonArrState.length(); i++) {
                                        JSONObject jObjState = jsonArrState.getJSONObject(i);

                                        Masters modelState = new Masters();
                                        modelState.setId(jObjState.getString("id"));
                                        modelState.setName(jObjState.getString("state_name"));

                                        ArrayList<Masters> arrCity = new ArrayList<Masters>();
                                        JSONArray jsonArrCity = jObjState.getJSONArray("cities");

                                        for (int j = 0; j < jsonArrCity.length(); j++) {
                                            JSONObject jObjCity = jsonArrCity.getJSONObject(j);

                                            Masters modelCity = new Masters();
                                            modelCity.setId(jObjCity.getString("id"));
                                            modelCity.setName(jObjCity.getString("city_name"));

                                            arrCity.add(modelCity);
                                        }
                                        modelState.setChildList(arrCity);
                                        arrState.add(modelState);
                                    }
                                    modelCountry.setChildList(arrState);
                                    billCountryList.add(modelCountry);
                                }
                            }

                            // shipping_country_states builds countryList, used for the shipping
                            // side, so a shipping country missing here keeps ids "0" even if it
                            // appears in country_states.
                            JSONArray jsonArrShippingCountry = jObjData.getJSONArray("shipping_country_states");
                            if(jsonArrShippingCountry.length() > 0) {
                                for (int k = 0; k < jsonArrShippingCountry.length(); k++) {
                                    JSONObject jObjCountry = jsonArrShippingCountry.getJSONObject(k);

                                    Masters modelCountry = new Masters();
                                    modelCountry.setId(jObjCountry.getString("id"));
                                    modelCountry.setName(jObjCountry.getString("country_name"));

                                    ArrayList<Masters> arrState = new ArrayList<Masters>();
                                    JSONArray jsonArrState = jObjCountry.getJSONArray("states");

                                    for (int i = 0; i < jsonArrState.length(); i++) {
                                        JSONObject jObjState = jsonArrState.getJSONObject(i);

                                        Masters modelState = new Masters();
                                        modelState.setId(jObjState.getString("id"));
                                        modelState.setName(jObjState.getString("state_name"));

                                        ArrayList<Masters> arrCity = new ArrayList<Masters>();
                                        JSONArray jsonArrCity = jObjState.getJSONArray("cities");

                                        for (int j = 0; j < jsonArrCity.length(); j++) {
                                            JSONObject jObjCity = jsonArrCity.getJSONObject(j);

                                            Masters modelCity = new Masters();
                                            modelCity.setId(jObjCity.getString("id"));
                                            modelCity.setName(jObjCity.getString("city_name"));

                                            arrCity.add(modelCity);
                                        }
                                        modelState.setChildList(arrCity);
                                        arrState.add(modelState);
                                    }
                                    modelCountry.setChildList(arrState);
                                    countryList.add(modelCountry);
                                }
                            }
                        } else {
                            String message = jObjData.getString("message");
                            // An inner failure leaves both lists empty, since they were cleared
                            // just above.
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Error occurred.
                        String message = jObject.getString("errormsg");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

                // getPageData matches the address names against the lists just filled, so it
                // starts only now; not once the screen has been left.
                if (!isFinishing()) {
                    getPageData();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Profile Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
                // The page still loads, with no master lists to match against.
                if (!isFinishing()) {
                    getPageData();
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Unlike the webUrl calls, mainUrl requests name a controller and action and send
                // store identity and token instead of cart identifiers.
                params.put("controller", "customer");
                params.put("action", "get_customer_shipping_data");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);

                return params;
            }

        };
        // No retry policy is set, so Volley's default applies; caching is off as in the other
        // requests.
        strReq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again each time the screen returns to the front, such as after
        // the add or update address screens, so masters, totals and addresses are reloaded every
        // time. A new task instance is needed because an AsyncTask can be executed only once.
        new AsyncronusTask().execute();
    }

    // Convert density pixels to pixels
    public int dpToPx(int dp) {
        Resources r = mContext.getResources();
        // For example, 8 dp on a screen with density 2.625 is 21.0 px, rounded to 21.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Fetches the serviceable areas for the selected address's city from mainUrl and, if any
     * exist, opens the picker; no progress dialog is shown while it runs. Called only from
     * Continue after the city id was checked to be non-zero.
     */
    private void getShippingAreaList() {
        // Tag used to cancel the request
        String tag_string_req = "req_login";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                mainUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Profile Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jArrResponse = jObj.getJSONArray("response");
                    JSONObject jObject = jArrResponse.getJSONObject(0);

                    String status = jObject.getString("status");

                    if(status.equals("1")) {
                        JSONArray jArrData = jObj.getJSONArray("data");
                        JSONObject jObjData = jArrData.getJSONObject(0);

                        boolean success = jObjData.getBoolean("success");
                        shippingAreaList.clear();
                        if (success) {
                            // The areas arrive under a "cities" key, each with an id and
                            // area_name.
                            JSONArray jsonArray = jObjData.getJSONArray("cities");
                            if(jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jObjAddress = jsonArray.getJSONObject(i);

                                    Masters address = new Masters();
                                    address.setId(jObjAddress.getString("id"));
                                    address.setName(jObjAddress.getString("area_name"));

                                    shippingAreaList.add(address);
                                }
                            }

                            // An empty result gets the same not-serviceable message Continue shows
                            // for a city id of "0".
                            if(shippingAreaList.size() > 0) {
                                showShippingAreaSpinner();
                            } else {
                                Toast.makeText(mContext, "Sorry, Currently we are not serviceable in your selected city", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            String message = jObjData.getString("message");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Error occurred.
                        String message = jObject.getString("errormsg");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors only toast; no dialog was shown for this request, so none is hidden.
                Log.e(TAG, "Profile Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("controller", "country");
                params.put("action", "get_serviceable_areas");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);

                // This city id is known not to be "0", because Continue checks it before calling
                // here.
                params.put("city_id", addressList.get(addressPosition).getShipping_city_id());

                return params;
            }

        };
        strReq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

    }

    /**
     * Shows a searchable list of area names; a pick stores that area and calls
     * updateCheckoutDetails directly, so picking is what continues the checkout.
     */
    private void showShippingAreaSpinner() {
        // Names are added in shippingAreaList order, so an index into items is also an index into
        // shippingAreaList.
        final ArrayList items = new ArrayList();
        for(int i=0; i<shippingAreaList.size(); i++) {
            items.add(shippingAreaList.get(i).getName());
        }

        SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(items);
        searchableListDialog.setTitle("Select Area");
        searchableListDialog.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                // Keeps the soft keyboard hidden for this window after the pick.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                // Maps the clicked name back by indexOf rather than using the callback's position;
                // with duplicate area names the first entry's id and name are used.
                int locPosition = items.indexOf(item);
                serviceableAreaId = shippingAreaList.get(locPosition).getId();
                serviceableAreaName = shippingAreaList.get(locPosition).getName();

                updateCheckoutDetails();

            }
        });
        // Shown through the platform fragment manager under the TAG string.
        searchableListDialog.show(getFragmentManager(), TAG);
    }

    /**
     * Runs on every onResume. doInBackground only enqueues the Volley request for
     * country/state/city masters and returns at once, so the request itself runs on Volley's
     * threads, not in this task. The masters' reply (or its failure) then calls getPageData, so
     * the addresses are parsed only once countryList and billCountryList are filled.
     */
    public class AsyncronusTask extends AsyncTask<Boolean, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... bool) {
            getCustomerShippingData();
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so the dialog can be shown here before the
            // background call.
            pDialog.setMessage("Please Wait");
            showDialog();
        }
    }

}
