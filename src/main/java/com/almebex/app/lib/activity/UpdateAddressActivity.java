/*
 * Lets a customer edit one saved shipping address: it loads the address types and a country, state
 * and city tree from the store API, then the saved address, and finally posts the edited form
 * back. The first request's reply always chains into the second, whose reply hides the progress
 * dialog opened by AsyncronusTask. The lists and the country, state, city and address type id
 * fields are shared by the pickers, the loader, the validator and the update request. Picking a
 * country or state cascades: it resets the levels below it and decides whether they are pickers or
 * free-text fields. onCreate must have run before AsyncronusTask starts the load, because the load
 * needs btnSetLocation.
 */
package com.almebex.app.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.almebex.app.lib.R;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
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
 * The class is abstract and declares no onClick, so the concrete subclass's onClick receives every
 * click on the picker fields and the save button registered in bindActivity.
 */
public abstract class UpdateAddressActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = UpdateAddressActivity.class.getSimpleName();

    public Context mContext;
    public Toolbar mToolbar;
    /**
     * getCustomerShippingData reads this to decide whether the map button is shown, so it must be
     * set before that call.
     */
    public SessionManager session;
    /**
     * Shown by AsyncronusTask and by updateCustomerAddress. It is hidden only by the handlers of
     * getCustomerData and updateCustomerAddress, so during the initial load it stays up across
     * both chained requests.
     */
    public ProgressDialog pDialog;
    public SQLiteHandler db;

    public LinearLayout layoutCompanyGSTIN;
    public CheckBox checkDefault;
    public TextInputLayout inputLayoutFname, inputLayoutLname, inputLayoutCompanyName, inputLayoutGSTIN, inputLayoutMobile;
    public TextInputLayout inputLayoutAddress, inputLayoutCountry, inputLayoutState, inputLayoutCity, inputLayoutPostalCode, inputLayoutAddressType;
    public EditText inputFname, inputLname, inputCompanyName, inputGSTIN, inputMobile;
    public EditText inputAddress, inputCountry, inputState, inputCity, inputPostalCode, inputAddressType;
    public Button btnSaveAddress, btnSetLocation;

    /**
     * These store and customer values, and mainUrl, are sent with every request but are never
     * assigned in this class. They must hold values before any request is queued, because
     * getParams reads them when Volley builds the request body.
     */
    public String domain;
    public String webUrl;
    public String storeId;
    public String token;
    public String customerId = "";
    public String customerEmail = "";
    public String mainUrl;
    /**
     * Sent as customer_address_id both to load and to update the address.
     */
    public String addressId = "0";
    /**
     * "0" means no entry was picked or matched. Such an id is still posted as is, next to the
     * typed state and city text.
     */
    public String addressTypeId = "0";
    public String shippingCountryId = "0";
    public String shippingStateId = "0";
    public String shippingCityId = "0";

    /**
     * Flat list of address types filled from shipping_address_type; each entry's id becomes
     * addressTypeId when picked.
     */
    public ArrayList<Masters> addressTypeList = new ArrayList<>();
    /**
     * Root of a three-level tree: each country's child list holds its states, and each state's
     * child list holds its cities.
     */
    public ArrayList<Masters> countryList = new ArrayList<>();
    /**
     * stateList and cityList are working copies of the children of the currently chosen country
     * and state. Their size decides whether the state and city fields act as pickers or as
     * free-text inputs.
     */
    public ArrayList<Masters> stateList = new ArrayList<>();
    public ArrayList<Masters> cityList = new ArrayList<>();

    /**
     * Empty until the map screen returns a location or getCustomerData reads one from the server;
     * whichever arrives later wins.
     */
    private String latitude = "";
    private String longitude = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);
        // Keeps the keyboard closed when the screen opens, because the first fields would
        // otherwise take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mContext = this;

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Edit Address");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.baseline_close_white_24);

        pDialog = new ProgressDialog(mContext);
        // Must run before the listener below is attached, because checkDefault is only found
        // inside bindActivity.
        bindActivity();

        // Any change of the box fires this listener and turns it back on. That includes the
        // setChecked(false) call in getCustomerData, so isChecked is true whenever
        // updateCustomerAddress builds its params.
        checkDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkDefault.setChecked(true);
            }
        });

        // Bound here rather than in bindActivity. getCustomerShippingData changes its visibility,
        // so onCreate has to finish before that request starts.
        btnSetLocation = (Button) findViewById(R.id.btnSetLocation);
        btnSetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code 301 must match the check in onActivityResult, or the picked
                // coordinates are ignored.
                startActivityForResult(new Intent(mContext, MapActivity.class), 301);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the map screen, with this code, replaces the stored
        // coordinates; a cancel keeps the old ones.
        if(requestCode == 301 && resultCode == RESULT_OK) {
            latitude = data.getStringExtra("latitude");
            longitude = data.getStringExtra("longitude");
        }

    }

    /**
     * Finds every form view and routes clicks on the four picker fields and the save button to
     * this activity's onClick.
     */
    private void bindActivity() {
        layoutCompanyGSTIN = (LinearLayout)findViewById(R.id.layoutCompanyGSTIN);
        checkDefault = (CheckBox) findViewById(R.id.checkDefault);
        inputLayoutFname = (TextInputLayout) findViewById(R.id.input_layout_fname);
        inputLayoutLname = (TextInputLayout) findViewById(R.id.input_layout_lname);
        inputLayoutCompanyName = (TextInputLayout) findViewById(R.id.input_layout_company);
        inputLayoutGSTIN = (TextInputLayout) findViewById(R.id.input_layout_gstin);
        inputLayoutMobile = (TextInputLayout) findViewById(R.id.input_layout_mobile);
        inputLayoutAddressType = (TextInputLayout) findViewById(R.id.input_layout_type);
        inputLayoutAddress = (TextInputLayout) findViewById(R.id.input_layout_address);
        inputLayoutCountry = (TextInputLayout) findViewById(R.id.input_layout_country);
        inputLayoutState = (TextInputLayout) findViewById(R.id.input_layout_state);
        inputLayoutCity = (TextInputLayout) findViewById(R.id.input_layout_city);
        inputLayoutPostalCode = (TextInputLayout) findViewById(R.id.input_layout_postcode);

        inputFname = (EditText) findViewById(R.id.input_fname);
        inputLname = (EditText) findViewById(R.id.input_lname);
        inputCompanyName = (EditText) findViewById(R.id.input_company);
        inputGSTIN = (EditText) findViewById(R.id.input_gstin);
        inputMobile = (EditText) findViewById(R.id.input_mobile);
        inputAddressType = (EditText) findViewById(R.id.input_type);
        inputAddress = (EditText) findViewById(R.id.input_address);
        inputCountry = (EditText) findViewById(R.id.input_country);
        inputState = (EditText) findViewById(R.id.input_state);
        inputCity = (EditText) findViewById(R.id.input_city);
        inputPostalCode = (EditText) findViewById(R.id.input_postcode);

        // These four fields open searchable lists instead of only taking typed text. The
        // show*Spinner methods make state and city focusable again when they have no list.
        inputAddressType.setOnClickListener(this);
        inputCountry.setOnClickListener(this);
        inputState.setOnClickListener(this);
        inputCity.setOnClickListener(this);

        btnSaveAddress = (Button) findViewById(R.id.btnSaveAddress);

        btnSaveAddress.setOnClickListener(this);
    }

    /**
     * Checks the required fields in form order and stops at the first empty one, so only one error
     * is shown at a time. Company name and GSTIN are never checked, so they may be sent empty.
     */
    public void submitForm() {

        if (!validateField(inputLayoutFname, inputFname, 1)) {
            return;
        }
        if (!validateField(inputLayoutLname, inputLname, 2)) {
            return;
        }
        if (!validateField(inputLayoutMobile, inputMobile, 3)) {
            return;
        }
        if (!validateField(inputLayoutAddressType, inputAddressType, 4)) {
            return;
        }
        if (!validateField(inputLayoutAddress, inputAddress, 5)) {
            return;
        }
        if (!validateField(inputLayoutCountry, inputCountry, 6)) {
            return;
        }
        if (!validateField(inputLayoutState, inputState, 7)) {
            return;
        }
        if (!validateField(inputLayoutCity, inputCity, 8)) {
            return;
        }
        if (!validateField(inputLayoutPostalCode, inputPostalCode, 9)) {
            return;
        }

        // Reached only when all nine required fields hold non-blank text.
        updateCustomerAddress();
    }

    /**
     * Builds a name list parallel to countryList, so index i of names is index i of countryList,
     * and shows it in a searchable dialog.
     */
    public void showCountrySpinner() {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < countryList.size(); i++) {
            names.add(countryList.get(i).getName());
        }
        // Show searchable list dialog
        SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(names);
        searchableListDialog.setTitle("Select Country");
        searchableListDialog.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputCountry.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                // The list index is recovered from the clicked item's text, not from the given
                // position. With duplicate country names, indexOf returns the first match, so that
                // country's id and states are used.
                int position1 = names.indexOf(item);
                inputCountry.setText(countryList.get(position1).getName());
                shippingCountryId = countryList.get(position1).getId();

                // A new country invalidates the state and city below it, so both ids go back to
                // "0" and both texts are cleared before the new states are loaded.
                shippingStateId = "0";
                inputState.setText("");

                shippingCityId = "0";
                inputCity.setText("");

                // cityList is emptied here and refilled only when a state is picked, so
                // showCitySpinner shows an empty list until then.
                cityList.clear();

                stateList.clear();
                stateList.addAll(countryList.get(position1).getChildList());

                // With states, both state and city become non-focusable pickers with a drop-down
                // arrow, even though cities appear only after a state is picked. Without states,
                // both become capitalised free-text fields.
                if(stateList.size() > 0) {
                    inputState.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_keyboard_arrow_down_black_18, 0);
                    inputState.setFocusable(false);
                    inputState.setFocusableInTouchMode(false);

                    inputCity.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_keyboard_arrow_down_black_18, 0);
                    inputCity.setFocusable(false);
                    inputCity.setFocusableInTouchMode(false);
                }
                else {
                    inputState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    inputState.setFocusable(true);
                    inputState.setFocusableInTouchMode(true);
                    inputState.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                    inputCity.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    inputCity.setFocusable(true);
                    inputCity.setFocusableInTouchMode(true);
                    inputCity.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }
            }
        });
        searchableListDialog.show(getFragmentManager(), TAG);
    }

    /**
     * Works like the country picker one level down: picking a state sets its id, resets the city
     * and loads that state's cities into cityList.
     */
    public void showStateSpinner() {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < stateList.size(); i++) {
            names.add(stateList.get(i).getName());
        }
        // Show searchable list dialog
        SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(names);
        searchableListDialog.setTitle("Select State");
        searchableListDialog.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputState.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                int position1 = names.indexOf(item);
                inputState.setText(stateList.get(position1).getName());
                shippingStateId = stateList.get(position1).getId();

                shippingCityId = "0";
                inputCity.setText("");

                cityList.clear();
                cityList.addAll(stateList.get(position1).getChildList());

                // Cities found: the city field becomes a non-typable picker. None found: the user
                // types the city, and shippingCityId stays "0".
                if(cityList.size() > 0) {
                    inputCity.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_keyboard_arrow_down_black_18, 0);
                    inputCity.setFocusable(false);
                    inputCity.setFocusableInTouchMode(false);
                }
                else {
                    inputCity.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    inputCity.setFocusable(true);
                    inputCity.setFocusableInTouchMode(true);
                    inputCity.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }
            }
        });
        searchableListDialog.show(getFragmentManager(), TAG);
    }

    /**
     * Last level of the cascade: sets only the city text and shippingCityId, with no further
     * resets.
     */
    public void showCitySpinner() {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < cityList.size(); i++) {
            names.add(cityList.get(i).getName());
        }
        // Show searchable list dialog
        SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(names);
        searchableListDialog.setTitle("Select City");
        searchableListDialog.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputCity.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                int position1 = names.indexOf(item);
                inputCity.setText(cityList.get(position1).getName());
                shippingCityId = cityList.get(position1).getId();
            }
        });
        searchableListDialog.show(getFragmentManager(), TAG);
    }

    /**
     * Fills addressTypeId from the chosen entry. Address types have no children, so nothing else
     * is reset.
     */
    public void showAddressTypeSpinner() {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < addressTypeList.size(); i++) {
            names.add(addressTypeList.get(i).getName());
        }
        // Show searchable list dialog
        SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(names);
        searchableListDialog.setTitle("Select Address Type");
        searchableListDialog.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputAddressType.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                int position1 = names.indexOf(item);
                inputAddressType.setText(addressTypeList.get(position1).getName());
                addressTypeId = addressTypeList.get(position1).getId();
            }
        });
        searchableListDialog.show(getFragmentManager(), TAG);
    }

    /**
     * Returns false and shows the error for the given field when its trimmed text is empty; fieldNo
     * picks the message, 1 to 9 matching the order in submitForm, and any other value gets the
     * generic message.
     */
    public boolean validateField(TextInputLayout fieldLayout, EditText fieldValue, int fieldNo) {
        // The text is trimmed first, so a field holding only spaces counts as empty; for example,
        // "  " fails and shows its error.
        if (fieldValue.getText().toString().trim().isEmpty()) {
            switch (fieldNo) {
                case 1:
                    fieldLayout.setError(getString(R.string.err_msg_fname));
                    break;
                case 2:
                    fieldLayout.setError(getString(R.string.err_msg_lname));
                    break;
                case 3:
                    fieldLayout.setError(getString(R.string.err_msg_mobile));
                    break;
                case 4:
                    fieldLayout.setError(getString(R.string.err_msg_type));
                    break;
                case 5:
                    fieldLayout.setError(getString(R.string.err_msg_address));
                    break;
                case 6:
                    fieldLayout.setError(getString(R.string.err_msg_country));
                    break;
                case 7:
                    // When a state list exists, the field is a picker and gets the list message;
                    // otherwise it gets the typed-text message. Case 8 does the same for cities.
                    if(stateList.size() > 0) {
                        fieldLayout.setError(getString(R.string.err_msg_state_list));
                    }
                    else {
                        fieldLayout.setError(getString(R.string.err_msg_state));
                    }
                    break;
                case 8:
                    if(cityList.size() > 0) {
                        fieldLayout.setError(getString(R.string.err_msg_city_list));
                    }
                    else {
                        fieldLayout.setError(getString(R.string.err_msg_city));
                    }
                    break;
                case 9:
                    fieldLayout.setError(getString(R.string.err_msg_postcode));
                    break;
                default:
                    fieldLayout.setError(getString(R.string.err_msg_field));
                    break;
            }

            // Only the first failing field gets focus, because submitForm returns as soon as this
            // returns false.
            requestFocus(fieldValue);
            return false;
        } else {
            // Clears any error left from an earlier failed submit once the field has text.
            fieldLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Forces the keyboard visible only if the view actually took focus. Picker fields set
     * non-focusable get no focus, so the keyboard stays closed for them.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Loads the address types and the country, state and city tree that the pickers and id
     * matching depend on, then the address itself (getCustomerData), also when this load fails.
     * The map button is shown only when the session enables maps.
     */
    public void getCustomerShippingData() {
        // The map button is hidden entirely, not just disabled, when the session turns maps off.
        if(session.isShowGoogleMap()) {
            btnSetLocation.setVisibility(View.VISIBLE);
        }
        else {
            btnSetLocation.setVisibility(View.GONE);
        }

        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Profile Response: " + response.toString());

                try {

                    // Parsing json object response
                    // response will be a json object
                    JSONObject jObj = new JSONObject(response);
                    // Replies are read as response[0].status, and on "1" as data[0].success. A
                    // missing key or array throws JSONException, which the catch below turns into
                    // a toast.
                    JSONObject jResponse1 = jObj.getJSONArray("response").getJSONObject(0);

                    String status = jResponse1.getString("status");

                    if (status.equals("1")) {

                        JSONObject dataObj = jObj.getJSONArray("data").getJSONObject(0);

                        boolean success = dataObj.getBoolean("success");

                        // The lists are emptied only when status is "1". A reply with success
                        // false therefore leaves them empty, and every level becomes free text in
                        // getCustomerData. A status other than "1" keeps whatever the lists held
                        // before.
                        addressTypeList.clear();
                        countryList.clear();
                        stateList.clear();
                        cityList.clear();

                        if(success) {
                            // Each entry's "id" and "value" become the id and name of one address
                            // type.
                            JSONArray jsonArrType = dataObj.getJSONArray("shipping_address_type");
                            for(int j=0; j<jsonArrType.length(); j++) {
                                JSONObject obj3 = jsonArrType.getJSONObject(j);
                                Masters addressType = new Masters();
                                addressType.setId(obj3.getString("id"));
                                addressType.setName(obj3.getString("value"));
                                addressTypeList.add(addressType);
                            }

                            // Builds the tree bottom-up: each state's cities are attached before
                            // the state is added, and each country's states before the country, so
                            // every child list is complete once this loop ends.
                            JSONArray jsonArrCountry = dataObj.getJSONArray("shipping_country_states");
                            if(jsonArrCountry.length() > 0) {
                                for(int j=0; j<jsonArrCountry.length(); j++) {
                                    JSONObject obj1 = jsonArrCountry.getJSONObject(j);
                                    Masters country = new Masters();
                                    country.setId(obj1.getString("id"));
                                    country.setName(obj1.getString("country_name"));

                                    ArrayList<Masters> states = new ArrayList<>();
                                    JSONArray jsonArrState = obj1.getJSONArray("states");
                                    for(int k=0; k<jsonArrState.length(); k++) {
                                        JSONObject obj2 = jsonArrState.getJSONObject(k);
                                        Masters state = new Masters();
                                        state.setId(obj2.getString("id"));
                                        state.setName(obj2.getString("state_name"));

                                        ArrayList<Masters> cities = new ArrayList<>();
                                        JSONArray jsonArrCity = obj2.getJSONArray("cities");
                                        for(int l=0; l<jsonArrCity.length(); l++) {
                                            JSONObject obj3 = jsonArrCity.getJSONObject(l);
                                            Masters city = new Masters();
                                            city.setId(obj3.getString("id"));
                                            city.setName(obj3.getString("city_name"));

                                            cities.add(city);

                                        }

                                        state.setChildList(cities);
                                        states.add(state);

                                    }

                                    country.setChildList(states);
                                    countryList.add(country);
                                }
                            }

                        }
                        else {
                            String message = dataObj.getString("message");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String errorMsg = jResponse1.getString("errormsg");
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

                // The saved address is matched against the lists just filled
                getCustomerData();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Profile Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
                getCustomerData();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to the store api url
                Map<String, String> params = new HashMap<String, String>();
                // get_customer_shipping_data needs only the store credentials, not the customer or
                // address id.
                params.put("controller", "customer");
                params.put("action", "get_customer_shipping_data");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);

                Log.d("paramsCity", params.toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        // Sent through the shared Volley queue with caching off, so every screen load fetches
        // fresh data.
        AppController.getInstance().addToRequestQueue(strReq, "req_login");

    }

    /**
     * Fills the form from the saved address, then turns the stored country, state and city names
     * into ids by matching them against the lists that getCustomerShippingData built.
     */
    public void getCustomerData() {

        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Profile Response: " + response.toString());

                // Closes the dialog opened by AsyncronusTask whether or not the reply parses.
                hideDialog();

                try {

                    // Parsing json object response
                    // response will be a json object
                    JSONObject jObj = new JSONObject(response);
                    JSONObject jResponse1 = jObj.getJSONArray("response").getJSONObject(0);

                    String status = jResponse1.getString("status");

                    if (status.equals("1")) {

                        JSONObject dataObj = jObj.getJSONArray("data").getJSONObject(0);

                        boolean success = dataObj.getBoolean("success");

                        if(success) {
                            JSONObject itemObj = dataObj.getJSONObject("customer_address");

                            inputFname.setText(itemObj.getString("shipping_first_name"));
                            inputLname.setText(itemObj.getString("shipping_last_name"));
                            inputCompanyName.setText(itemObj.getString("shipping_company_name"));
                            inputGSTIN.setText(itemObj.getString("shipping_gstin"));
                            inputMobile.setText(itemObj.getString("shipping_phone"));
                            inputAddress.setText(itemObj.getString("shipping_address"));
                            inputPostalCode.setText(itemObj.getString("shipping_postal_code"));

                            inputAddressType.setText(itemObj.getString("shipping_address_type_name"));
                            // The server's names go in first, so with no list match the typed text
                            // stays as stored. The matching below may replace or clear it.
                            inputCountry.setText(itemObj.getString("shipping_country"));
                            inputState.setText(itemObj.getString("shipping_state"));
                            inputCity.setText(itemObj.getString("shipping_city"));

                            // The address type id is taken from the server as is; only the
                            // location ids are worked out by name matching.
                            addressTypeId = itemObj.getString("shipping_address_type_id");
                            // The location ids reset to "0" so that only a match found below can
                            // set them.
                            shippingCountryId = "0";
                            shippingStateId = "0";
                            shippingCityId = "0";

                            // Overwrites coordinates picked on the map if this reply arrives
                            // later.
                            latitude = itemObj.getString("latitude");
                            longitude = itemObj.getString("longitude");

                            // Country names are matched case-insensitively, and the text is
                            // replaced with the list's spelling. For example, a stored "india"
                            // becomes "India" with that entry's id. The loop does not stop at a
                            // match, so with duplicate names the last match sets the id and the
                            // states of all matches are appended.
                            stateList.clear();
                            for(int i=0; i<countryList.size(); i++) {
                                if(countryList.get(i).getName().equalsIgnoreCase(itemObj.getString("shipping_country"))) {
                                    shippingCountryId = countryList.get(i).getId();
                                    inputCountry.setText(countryList.get(i).getName());
                                    stateList.addAll(countryList.get(i).getChildList());
                                }
                            }

                            // Once the country has states, the state must come from the list. Its
                            // text is cleared and restored only on a match, so a stored state
                            // missing from the list leaves an empty field that submitForm rejects
                            // with the list message.
                            if(stateList.size() > 0) {
                                shippingStateId = "0";
                                inputState.setText("");
                                inputState.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_keyboard_arrow_down_black_18, 0);
                                inputState.setFocusable(false);
                                inputState.setFocusableInTouchMode(false);

                                cityList.clear();
                                for(int i=0; i<stateList.size(); i++) {
                                    if(stateList.get(i).getName().equalsIgnoreCase(itemObj.getString("shipping_state"))) {
                                        shippingStateId = stateList.get(i).getId();
                                        inputState.setText(stateList.get(i).getName());
                                        cityList.addAll(stateList.get(i).getChildList());
                                    }
                                }

                                // The same rule applies one level down: a city missing from a
                                // non-empty cityList leaves the city field empty and
                                // shippingCityId at "0".
                                if(cityList.size() > 0) {
                                    shippingCityId = "0";
                                    inputCity.setText("");
                                    for(int i=0; i<cityList.size(); i++) {
                                        if(cityList.get(i).getName().equalsIgnoreCase(itemObj.getString("shipping_city"))) {
                                            shippingCityId = cityList.get(i).getId();
                                            inputCity.setText(cityList.get(i).getName());
                                        }
                                    }

                                    inputCity.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_keyboard_arrow_down_black_18, 0);
                                    inputCity.setFocusable(false);
                                    inputCity.setFocusableInTouchMode(false);
                                }
                                else {
                                    inputCity.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    inputCity.setFocusable(true);
                                    inputCity.setFocusableInTouchMode(true);
                                    inputCity.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                }

                            }
                            else {
                                // No country matched or it has no states, so state and city stay
                                // editable free text that holds the server's values.
                                inputState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                inputState.setFocusable(true);
                                inputState.setFocusableInTouchMode(true);
                                inputState.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                                inputCity.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                inputCity.setFocusable(true);
                                inputCity.setFocusableInTouchMode(true);
                                inputCity.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                            }

                            // Any value other than "0" checks the box. The onCreate listener turns
                            // it back on after setChecked(false), so the box ends up checked
                            // either way.
                            if(itemObj.getString("is_default").equals("0")) {
                                checkDefault.setChecked(false);
                            }
                            else {
                                checkDefault.setChecked(true);
                            }

                        }
                        else {
                            String message = dataObj.getString("message");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String errorMsg = jResponse1.getString("errormsg");
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                Log.e(TAG, "Profile Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to the store api url
                Map<String, String> params = new HashMap<String, String>();
                params.put("controller", "customer");
                params.put("action", "get_customer_address_info");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                params.put("customer_id", customerId);
                params.put("customer_address_id", addressId);

                Log.d("paramsCity", params.toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");

    }

    /**
     * Shows the dialog and posts the whole form. On success the screen closes; any failure shows a
     * toast and the form stays open for another try.
     */
    public void updateCustomerAddress() {
        pDialog.setMessage("Please Wait");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST, mainUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Profile Response: " + response.toString());

                hideDialog();

                try {

                    // Parsing json object response
                    // response will be a json object
                    JSONObject jObj = new JSONObject(response);
                    JSONObject jResponse1 = jObj.getJSONArray("response").getJSONObject(0);

                    String status = jResponse1.getString("status");

                    if (status.equals("1")) {

                        JSONObject dataObj = jObj.getJSONArray("data").getJSONObject(0);

                        boolean success = dataObj.getBoolean("success");

                        if(success) {
                            // Leaves the screen through the same path as the back key, with its
                            // slide-down animation.
                            onBackPressed();
                        }
                        else {
                            String message = dataObj.getString("message");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String errorMsg = jResponse1.getString("errormsg");
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                Log.e(TAG, "Profile Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to the store api url
                Map<String, String> params = new HashMap<String, String>();
                params.put("controller", "customer");
                params.put("action", "update_customer_address");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                params.put("customer_id", customerId);
                params.put("customer_email", customerEmail);
                params.put("customer_address_id", addressId);
                // Sent as held: empty strings unless the map or the loaded address supplied
                // values.
                params.put("latitude", latitude);
                params.put("longitude", longitude);

                params.put("shipping_first_name", inputFname.getText().toString().trim());
                params.put("shipping_last_name", inputLname.getText().toString().trim());
                params.put("shipping_company_name", inputCompanyName.getText().toString().trim());
                params.put("shipping_gstin", inputGSTIN.getText().toString().trim());
                params.put("shipping_phone", inputMobile.getText().toString().trim());
                params.put("shipping_address", inputAddress.getText().toString().trim());
                params.put("shipping_postal_code", inputPostalCode.getText().toString().trim());

                // Each location is sent as an id plus its text, so a free-typed state or city goes
                // through with id "0" and its name.
                params.put("shipping_country_id", shippingCountryId);
                params.put("shipping_state_id", shippingStateId);
                params.put("shipping_state", inputState.getText().toString().trim());
                params.put("shipping_city_id", shippingCityId);
                params.put("shipping_city", inputCity.getText().toString().trim());
                params.put("shipping_address_type_id", addressTypeId);

                // Maps the checkbox to "1" or "0" for the API.
                if(checkDefault.isChecked()) {
                    params.put("is_default", "1");
                }
                else {
                    params.put("is_default", "0");
                }

                // Payment fields copy the shipping values.
                params.put("payment_first_name", inputFname.getText().toString().trim());
                params.put("payment_last_name", inputLname.getText().toString().trim());
                params.put("payment_address", inputAddress.getText().toString().trim());
                params.put("payment_postal_code", inputPostalCode.getText().toString().trim());
                params.put("payment_country_id", shippingCountryId);
                params.put("payment_state_id", shippingStateId);
                params.put("payment_state", inputState.getText().toString().trim());
                params.put("payment_city_id", shippingCityId);
                params.put("payment_city", inputCity.getText().toString().trim());

                Log.d("paramsCity", params.toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");

    }

    /**
     * The isShowing guard keeps a second show from stacking on an open dialog. hideDialog guards
     * dismiss the same way.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The toolbar's close icon uses the same path as the back key, so both get the slide-down
        // animation.
        if (i == android.R.id.home) {
            onBackPressed();//Handle the back button
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the finishing screen slides out downward instead of using the
        // default transition.
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump's interceptors act on every view this screen
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Exists to run onPreExecute on the UI thread. doInBackground does no work, and the actual
     * loading runs through the Volley callbacks.
     */
    public class AsyncronusTask extends AsyncTask<Boolean, Void, Boolean> {

        protected void onPreExecute() { // tasks that need to be done before asynchronous task starts
            super.onPreExecute();
            pDialog.setMessage("Please Wait");
            showDialog();
            // On the UI thread, since it sets the map button's visibility; its reply loads the
            // address.
            getCustomerShippingData();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Always returns true. Nothing here waits for the network, so the result says nothing
            // about whether the load worked.
            return true;

        }
    }


}
