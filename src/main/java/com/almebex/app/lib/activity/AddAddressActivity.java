/*
 * Collects a new shipping address through a form and posts it to the store's server, sending the
 * same name, phone and location again as the payment address. Country, state and city options
 * arrive as one nested tree from getCustomerShippingData. The three picker methods walk that tree
 * downward: each pick clears the levels below it and refills the next list from the chosen entry's
 * children. When a level has no entries, its field turns into free text and its id stays "0".
 * submitForm checks the required fields in screen order and stops at the first empty one. Only
 * when all pass does addCustomerAddress send the form, and a successful save closes the screen.
 */
package com.almebex.app.lib.activity;

import android.content.Context;
import android.content.Intent;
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

import com.android.volley.DefaultRetryPolicy;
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
 * Abstract base for the add-address screen. It owns the form views, the picker lists and both
 * server calls. The connection values (mainUrl, domain, webUrl, storeId, token and session) and
 * the customer fields must hold values before either request runs, because they are read straight
 * into the request parameters.
 */
public abstract class AddAddressActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = AddAddressActivity.class.getSimpleName();
    public Context mContext;

    public Toolbar mToolbar;
    public ProgressDialog pDialog;
    public LinearLayout layoutCompanyGSTIN;
    public CheckBox checkDefault;
    public TextInputLayout inputLayoutFname, inputLayoutLname, inputLayoutCompanyName, inputLayoutGSTIN, inputLayoutMobile,
            inputLayoutAddressType, inputLayoutAddress, inputLayoutCountry, inputLayoutState, inputLayoutCity, inputLayoutPostalCode;
    public EditText inputFname, inputLname, inputCompanyName, inputGSTIN, inputMobile, inputAddressType, inputAddress, inputCountry, inputState, inputCity, inputPostalCode;
    public Button btnSaveAddress, btnSetLocation;

    /**
     * Both requests post to mainUrl. customerId and customerEmail start empty and are sent exactly
     * as they stand by addCustomerAddress.
     */
    public String mainUrl, customerId = "", customerEmail = "";
    public String domain, webUrl, storeId, token;
    public SessionManager session;
    public SQLiteHandler db;
    /**
     * Ids chosen in the pickers. "0" means nothing was picked from a list, and it is also the
     * value sent when a state or city was typed by hand.
     */
    public String addressTypeId = "0";
    /**
     * Filled by getCustomerShippingData from the address type array; each entry's name comes from
     * the server's value key.
     */
    public ArrayList<Masters> addressTypeList = new ArrayList<>();
    public String shippingCountryId = "0";
    /**
     * Top of a three-level tree: each country holds its states as its child list, and each state
     * holds its cities.
     */
    public ArrayList<Masters> countryList = new ArrayList<>();
    public String shippingStateId = "0";
    /**
     * stateList and cityList hold only the children of the currently chosen country and state. The
     * pickers replace their contents; they are not filtered from a larger list.
     */
    public ArrayList<Masters> stateList = new ArrayList<>();
    public String shippingCityId = "0";
    public ArrayList<Masters> cityList = new ArrayList<>();
    public boolean isDefault = false;
    /**
     * Empty until the map screen returns a result, so they are sent as empty strings when no
     * location was set.
     */
    private String latitude = "", longitude = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);

        // Keeps the keyboard closed when the screen opens, even if the first field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mContext = this;

        // Toolbar
        mToolbar = findViewById(R.id.toolbar);
        // Removes the gap the toolbar would otherwise leave between the close icon and the title.
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Add Address");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The home button shows a close icon; taps on it reach onOptionsItemSelected, which routes
        // them to onBackPressed.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.baseline_close_white_24);

        // Progress dialog
        pDialog = new ProgressDialog(mContext);

        // Must run before the listener below is attached, because checkDefault stays null until
        // bindActivity looks it up.
        bindActivity();

        // The default checkbox always stays checked
        checkDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Trace: the user taps a checked box, the listener receives false and calls
                // setChecked(true). That fires the listener once more with true, and setting true
                // on a box that is already checked changes nothing, so the loop ends after one
                // extra call.
                checkDefault.setChecked(true);
            }
        });
    }

    /**
     * Looks up every form view once and registers the activity as the click listener for the four
     * picker fields and the save button. The location button gets its own listener instead.
     */
    private void bindActivity() {
        layoutCompanyGSTIN = findViewById(R.id.layoutCompanyGSTIN);
        checkDefault = findViewById(R.id.checkDefault);
        inputLayoutFname = findViewById(R.id.input_layout_fname);
        inputLayoutLname = findViewById(R.id.input_layout_lname);
        inputLayoutCompanyName = findViewById(R.id.input_layout_company);
        inputLayoutGSTIN = findViewById(R.id.input_layout_gstin);
        inputLayoutMobile = findViewById(R.id.input_layout_mobile);
        inputLayoutAddressType = findViewById(R.id.input_layout_type);
        inputLayoutAddress = findViewById(R.id.input_layout_address);
        inputLayoutCountry = findViewById(R.id.input_layout_country);
        inputLayoutState = findViewById(R.id.input_layout_state);
        inputLayoutCity = findViewById(R.id.input_layout_city);
        inputLayoutPostalCode = findViewById(R.id.input_layout_postcode);
        inputFname = findViewById(R.id.input_fname);
        inputLname = findViewById(R.id.input_lname);
        inputCompanyName = findViewById(R.id.input_company);
        inputGSTIN = findViewById(R.id.input_gstin);
        inputMobile = findViewById(R.id.input_mobile);
        inputAddressType = findViewById(R.id.input_type);
        inputAddress = findViewById(R.id.input_address);
        inputCountry = findViewById(R.id.input_country);
        inputState = findViewById(R.id.input_state);
        inputCity = findViewById(R.id.input_city);
        inputPostalCode = findViewById(R.id.input_postcode);

        // Only these four fields react to clicks through the activity; the name, mobile, address
        // and postcode inputs are typed directly.
        inputAddressType.setOnClickListener(this);
        inputCountry.setOnClickListener(this);
        inputState.setOnClickListener(this);
        inputCity.setOnClickListener(this);

        btnSaveAddress = findViewById(R.id.btnSaveAddress);
        btnSaveAddress.setOnClickListener(this);
        btnSetLocation = findViewById(R.id.btnSetLocation);
        btnSetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 301 ties this launch to the check in onActivityResult.
                startActivityForResult(new Intent(mContext, MapActivity.class), 301);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the code and the result must match, so a cancelled map screen leaves any earlier
        // coordinates in place.
        if(requestCode == 301 && resultCode == RESULT_OK) {
            // The map screen is expected to return both values as string extras; getStringExtra
            // yields null for an extra that was not set.
            latitude = data.getStringExtra("latitude");
            longitude = data.getStringExtra("longitude");
        }
    }

    /**
     * Runs the checks in the order the fields appear on screen. Each failing check marks its own
     * field and moves focus there, so only the first problem is reported per tap. Company name and
     * GSTIN are optional and are not checked.
     */
    public void submitForm() {
        if (!validateField(inputLayoutFname, inputFname, 1)) {
            return;
        } else if (!validateField(inputLayoutLname, inputLname, 2)) {
            return;
        } else if (!validateField(inputLayoutMobile, inputMobile, 3)) {
            return;
        } else if (!validateField(inputLayoutAddressType, inputAddressType, 4)) {
            return;
        } else if (!validateField(inputLayoutAddress, inputAddress, 5)) {
            return;
        } else if (!validateField(inputLayoutCountry, inputCountry, 6)) {
            return;
        } else if (!validateField(inputLayoutState, inputState, 7)) {
            return;
        } else if (!validateField(inputLayoutCity, inputCity, 8)) {
            return;
        } else if (!validateField(inputLayoutPostalCode, inputPostalCode, 9)) {
            return;
        }

        // Reached only when all nine required fields hold non-blank text.
        addCustomerAddress();
    }

    public void showCountrySpinner() {
        // Label list built in the same order as countryList, so a label's index is also the index
        // of its country.
        final ArrayList<String> lables = new ArrayList<>();
        for (int i = 0; i < countryList.size(); i++) {
            lables.add(countryList.get(i).getName());
        }

        SearchableListDialog objSearchable = SearchableListDialog.newInstance(lables);
        objSearchable.setTitle("Select Country");

        objSearchable.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                InputMethodManager inputManager = (InputMethodManager)
                        mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(inputCountry.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                // The click hands back the label, and its index is looked up again in the full
                // label list. If two countries share a name, indexOf returns the first match, and
                // that country's id is used.
                int position1 = lables.indexOf(item);
                inputCountry.setText(countryList.get(position1).getName());
                shippingCountryId = countryList.get(position1).getId();
                // A new country makes any earlier state and city meaningless, so their ids go back
                // to "0" and their text is cleared before the new state list loads.
                shippingStateId = "0";
                inputState.setText("");
                shippingCityId = "0";
                inputCity.setText("");

                // cityList is emptied because no state is chosen yet; it refills only after a
                // state is picked.
                cityList.clear();
                stateList.clear();
                stateList.addAll(countryList.get(position1).getChildList());
                // When states exist, both the state and city fields become tap-only pickers. They
                // are not focusable, so the keyboard cannot open, and they show a drop-down arrow.
                // City is locked too, even though its list stays empty until a state is picked.
                if(stateList.size() > 0) {
                    inputState.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_keyboard_arrow_down_black_18, 0);
                    inputState.setFocusable(false);
                    inputState.setFocusableInTouchMode(false);
                    inputCity.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_keyboard_arrow_down_black_18, 0);
                    inputCity.setFocusable(false);
                    inputCity.setFocusableInTouchMode(false);
                } else {
                    // With no states, the arrow is removed and both fields become editable text
                    // with each word capitalised. Their ids stay "0", so only the typed names
                    // carry the location.
                    inputState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    inputState.setFocusable(true);
                    inputState.setFocusableInTouchMode(true);
                    inputState.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    inputCity.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    inputCity.setFocusable(true);
                    inputCity.setFocusableInTouchMode(true);
                    inputCity.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                }
            }
        });

        //show Searchable ListDialog
        objSearchable.show(getFragmentManager(), TAG);
    }

    /**
     * Same pattern as the country picker one level down; the label list mirrors stateList by
     * index.
     */
    public void showStateSpinner() {
        final ArrayList<String> lables = new ArrayList<>();
        for (int i = 0; i < stateList.size(); i++) {
            lables.add(stateList.get(i).getName());
        }

        SearchableListDialog objSearchable = SearchableListDialog.newInstance(lables);
        objSearchable.setTitle("Select State");

        objSearchable.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                InputMethodManager inputManager = (InputMethodManager)
                        mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(inputState.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                int position1 = lables.indexOf(item);
                inputState.setText(stateList.get(position1).getName());
                shippingStateId = stateList.get(position1).getId();
                // A new state voids the chosen city, so its id and text are reset before the city
                // list is refilled from the state's children.
                shippingCityId = "0";
                inputCity.setText("");

                cityList.clear();
                cityList.addAll(stateList.get(position1).getChildList());
                // Same switch as for states: a non-empty city list makes the field a locked
                // picker, and an empty one makes it free text.
                if(cityList.size() > 0) {
                    inputCity.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_keyboard_arrow_down_black_18, 0);
                    inputCity.setFocusable(false);
                    inputCity.setFocusableInTouchMode(false);
                } else {
                    inputCity.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    inputCity.setFocusable(true);
                    inputCity.setFocusableInTouchMode(true);
                    inputCity.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                }
            }
        });

        //show Searchable ListDialog
        objSearchable.show(getFragmentManager(), TAG);
    }

    /**
     * Last level of the tree. Picking a city sets only its own text and id, because there is
     * nothing below it to reset.
     */
    public void showCitySpinner() {
        final ArrayList<String> lables = new ArrayList<>();
        for (int i = 0; i < cityList.size(); i++) {
            lables.add(cityList.get(i).getName());
        }

        SearchableListDialog objSearchable = SearchableListDialog.newInstance(lables);
        objSearchable.setTitle("Select City");

        objSearchable.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                InputMethodManager inputManager = (InputMethodManager)
                        mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(inputCity.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                int position1 = lables.indexOf(item);
                inputCity.setText(cityList.get(position1).getName());
                shippingCityId = cityList.get(position1).getId();
            }
        });

        //show Searchable ListDialog
        objSearchable.show(getFragmentManager(), TAG);
    }

    /**
     * Address types have no children, so a pick just fills the field and addressTypeId.
     */
    public void showAddressTypeSpinner() {
        final ArrayList<String> lables = new ArrayList<>();
        for (int i = 0; i < addressTypeList.size(); i++) {
            lables.add(addressTypeList.get(i).getName());
        }

        SearchableListDialog objSearchable = SearchableListDialog.newInstance(lables);
        objSearchable.setTitle("Select Address Type");

        objSearchable.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                InputMethodManager inputManager = (InputMethodManager)
                        mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(inputAddressType.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                int position1 = lables.indexOf(item);
                inputAddressType.setText(addressTypeList.get(position1).getName());
                addressTypeId = addressTypeList.get(position1).getId();
            }
        });

        //show Searchable ListDialog
        objSearchable.show(getFragmentManager(), TAG);
    }

    /**
     * Returns false only when the text is empty after trimming, so a field holding only spaces
     * also fails. fieldNo selects the message. For 7 and 8 the wording depends on whether a list
     * exists, telling the user to choose from it rather than type. Any number outside 1 to 9 gets
     * the generic message.
     */
    public boolean validateField(TextInputLayout inputLayout, EditText editText, int fieldNo) {
        if (editText.getText().toString().trim().isEmpty()) {
            switch (fieldNo) {
                case 1:
                    inputLayout.setError(getString(R.string.err_msg_fname));
                    break;
                case 2:
                    inputLayout.setError(getString(R.string.err_msg_lname));
                    break;
                case 3:
                    inputLayout.setError(getString(R.string.err_msg_mobile));
                    break;
                case 4:
                    inputLayout.setError(getString(R.string.err_msg_type));
                    break;
                case 5:
                    inputLayout.setError(getString(R.string.err_msg_address));
                    break;
                case 6:
                    inputLayout.setError(getString(R.string.err_msg_country));
                    break;
                case 7:
                    if(stateList.size() > 0) {
                        inputLayout.setError(getString(R.string.err_msg_state_list));
                    } else {
                        inputLayout.setError(getString(R.string.err_msg_state));
                    }
                    break;
                case 8:
                    if(cityList.size() > 0) {
                        inputLayout.setError(getString(R.string.err_msg_city_list));
                    } else {
                        inputLayout.setError(getString(R.string.err_msg_city));
                    }
                    break;
                case 9:
                    inputLayout.setError(getString(R.string.err_msg_postcode));
                    break;
                default:
                    inputLayout.setError(getString(R.string.err_msg_field));
                    break;
            }
            // Moves focus to the failing field so the user lands on it.
            requestFocus(editText);
            return false;
        } else {
            // Turning errors off clears any message left by an earlier failed submit.
            inputLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Forces the keyboard open only when focus was actually taken. A locked picker field is not
     * focusable, so its requestFocus returns false and the keyboard stays closed.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Fetches the address types and the country, state and city tree in one POST and rebuilds the
     * four lists from the reply. The reply is read from response[0].status, and only "1" leads on
     * to data[0].
     */
    public void getCustomerShippingData() {
        // The location button appears only when the session allows the map.
        if(session.isShowGoogleMap()) {
            btnSetLocation.setVisibility(View.VISIBLE);
        } else {
            btnSetLocation.setVisibility(View.GONE);
        }

        StringRequest strReq = new StringRequest(Request.Method.POST,
                mainUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Profile Response: " + response);

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jsonArray = jObj.getJSONArray("response");
                    JSONObject jRes = jsonArray.getJSONObject(0);
                    String status = jRes.getString("status");

                    if (status.equals("1")) {
                        JSONArray jData = jObj.getJSONArray("data");
                        JSONObject jDataObj = jData.getJSONObject(0);

                        boolean success = jDataObj.getBoolean("success");
                        // All four lists are cleared as soon as status is "1" and before success
                        // is checked, so a reply with success false leaves every picker empty.
                        addressTypeList.clear();
                        countryList.clear();
                        stateList.clear();
                        cityList.clear();

                        //return success
                        if (success) {
                            JSONArray jAddressTypeData = jDataObj.getJSONArray("shipping_address_type");
                            for (int i = 0; i < jAddressTypeData.length(); i++) {
                                JSONObject jListObj = jAddressTypeData.getJSONObject(i);
                                Masters masters = new Masters();
                                masters.setId(jListObj.getString("id"));
                                masters.setName(jListObj.getString("value"));

                                addressTypeList.add(masters);
                            }

                            JSONArray jCountryData = jDataObj.getJSONArray("shipping_country_states");
                            // A country is added only after all its states and their cities are
                            // parsed. If a key is missing partway through, the countries read so
                            // far stay in the list and parsing stops at the JSONException.
                            if(jCountryData.length() > 0) {
                                for (int i = 0; i < jCountryData.length(); i++) {
                                    JSONObject jListObj = jCountryData.getJSONObject(i);
                                    Masters masters = new Masters();
                                    masters.setId(jListObj.getString("id"));
                                    masters.setName(jListObj.getString("country_name"));

                                    // New lists are created for each country and each state so
                                    // every entry keeps its own children. The name key differs by
                                    // level: country_name, state_name and city_name.
                                    ArrayList<Masters> states = new ArrayList<>();
                                    JSONArray jStateData = jListObj.getJSONArray("states");
                                    for (int j = 0; j < jStateData.length(); j++) {
                                        JSONObject jStateObj = jStateData.getJSONObject(j);
                                        Masters state = new Masters();
                                        state.setId(jStateObj.getString("id"));
                                        state.setName(jStateObj.getString("state_name"));

                                        ArrayList<Masters> cities = new ArrayList<>();
                                        JSONArray jCityData = jStateObj.getJSONArray("cities");
                                        for (int k = 0; k < jCityData.length(); k++) {
                                            JSONObject jCityObj = jCityData.getJSONObject(k);
                                            Masters city = new Masters();
                                            city.setId(jCityObj.getString("id"));
                                            city.setName(jCityObj.getString("city_name"));

                                            cities.add(city);
                                        }

                                        state.setChildList(cities);

                                        states.add(state);
                                    }

                                    masters.setChildList(states);

                                    countryList.add(masters);
                                }
                            }
                        } else {
                            // Get the error message
                            String errorMsg = jDataObj.getString("message");
                            Toast.makeText(getApplicationContext(),
                                    errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Get the error message
                        String errorMsg = jRes.getString("errormsg");
                        Toast.makeText(getApplicationContext(),
                                errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Any missing key or malformed reply ends here and is shown as a toast with
                    // the parser's message.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures land here; the lists keep whatever they held before
                // the call.
                Log.e(TAG, "Profile Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            // Volley calls this when it builds the request body, so the values are read at that
            // point, not when the request is queued.
            @Override
            protected Map<String, String> getParams() {
                // Posting request parameters to url
                Map<String, String> params = new HashMap<>();
                params.put("controller", "customer");
                params.put("action", "get_customer_shipping_data");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);

                // Keep the app token out of the log
                Map<String, String> logParams = new HashMap<>(params);
                logParams.remove("app_token");
                Log.d("paramsCity", logParams.toString());
                return params;
            }
        };

        // disable cache
        strReq.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    /**
     * Shows the progress dialog, then posts the whole form. The dialog is closed on every outcome,
     * first thing in either the response or the error handler.
     */
    public void addCustomerAddress() {

        pDialog.setMessage("Please Wait");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                mainUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Profile Response: " + response);
                // The dialog is dismissed before parsing so it does not stay up when the reply
                // reports an error or cannot be parsed.
                hideDialog();

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jsonArray = jObj.getJSONArray("response");
                    JSONObject jRes = jsonArray.getJSONObject(0);
                    String status = jRes.getString("status");

                    if (status.equals("1")) {
                        JSONArray jData = jObj.getJSONArray("data");
                        JSONObject jDataObj = jData.getJSONObject(0);

                        boolean success = jDataObj.getBoolean("success");

                        //return success
                        if (success) {
                            // A saved address closes the screen with the same slide-down exit as
                            // the close button.
                            onBackPressed();
                        } else {
                            // Get the error message
                            String errorMsg = jDataObj.getString("message");
                            Toast.makeText(getApplicationContext(),
                                    errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Get the error message
                        String errorMsg = jRes.getString("errormsg");
                        Toast.makeText(getApplicationContext(),
                                errorMsg, Toast.LENGTH_LONG).show();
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
                Log.e(TAG, "Profile Error: " + error.getMessage());
                // Without this, the progress dialog would stay open after a failed request.
                hideDialog();
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            // Every field's text is trimmed before sending, and the optional company and GSTIN are
            // sent even when they are empty.
            @Override
            protected Map<String, String> getParams() {
                // Posting request parameters to url
                Map<String, String> params = new HashMap<>();
                params.put("controller", "customer");
                params.put("action", "add_customer_address");
                params.put("store_domain_name", domain);
                params.put("store_website_url", webUrl);
                params.put("store_id", storeId);
                params.put("app_token", token);
                params.put("customer_id", customerId);
                params.put("customer_email", customerEmail);

                params.put("shipping_first_name", inputFname.getText().toString().trim());
                params.put("shipping_last_name", inputLname.getText().toString().trim());
                params.put("shipping_company_name", inputCompanyName.getText().toString().trim());
                params.put("shipping_gstin", inputGSTIN.getText().toString().trim());
                params.put("shipping_phone", inputMobile.getText().toString().trim());
                params.put("shipping_address", inputAddress.getText().toString().trim());
                params.put("shipping_postal_code", inputPostalCode.getText().toString().trim());
                // Both an id and a name are sent for state and city. A value picked from a list
                // carries its real id, while a typed one sends "0" with the name.
                params.put("shipping_country_id", shippingCountryId);
                params.put("shipping_state_id", shippingStateId);
                params.put("shipping_state", inputState.getText().toString().trim());
                params.put("shipping_city_id", shippingCityId);
                params.put("shipping_city", inputCity.getText().toString().trim());
                params.put("shipping_address_type_id", addressTypeId);
                params.put("latitude", latitude);
                params.put("longitude", longitude);

                // Sends "1" whenever the box is checked; once the box has been toggled, the
                // listener set up in onCreate keeps it checked.
                if (checkDefault.isChecked()) {
                    params.put("is_default", "1");
                } else {
                    params.put("is_default", "0");
                }

                // Set Payment Address
                params.put("payment_first_name", inputFname.getText().toString().trim());
                // The payment address repeats the shipping name, phone, address and location, but
                // leaves out company and GSTIN.
                params.put("payment_last_name", inputLname.getText().toString().trim());
                params.put("payment_phone", inputMobile.getText().toString().trim());
                params.put("payment_address", inputAddress.getText().toString().trim());
                params.put("payment_postal_code", inputPostalCode.getText().toString().trim());
                params.put("payment_country_id", shippingCountryId);
                params.put("payment_state_id", shippingStateId);
                params.put("payment_state", inputState.getText().toString().trim());
                params.put("payment_city_id", shippingCityId);
                params.put("payment_city", inputCity.getText().toString().trim());

                // Keep the app token out of the log
                Map<String, String> logParams = new HashMap<>(params);
                logParams.remove("app_token");
                Log.d("paramsCity", logParams.toString());
                return params;
            }
        };

        // A save that times out is not sent again, so it cannot add the address twice
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // disable cache
        strReq.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    /**
     * Checks isShowing first so a dialog already on screen is not shown again.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Likewise dismisses only a dialog that is still showing, so both handlers can call this
     * without tracking state.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's close icon arrives as android.R.id.home and is routed through
        // onBackPressed so it gets the same exit animation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the slide-down animation replaces the default
        // transition as the activity finishes.
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump's inflation interceptors apply to the views this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
