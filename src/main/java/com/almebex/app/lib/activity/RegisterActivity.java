/*
 * Registers a new store customer from a form and then logs them in on the device. Launch extras
 * supply the prefs name, database name, URLs, store id and token, which onCreate uses to build the
 * session and database helpers. Each onResume fetches a country, state and city tree into three
 * shared lists. The country, state and city pickers narrow those lists in order, and each pick
 * resets the lower-level ids to "0". submitForm checks the fields in a fixed order before
 * submitRegistration posts them; on success the customer row and cart order id are stored and the
 * session is marked logged in.
 */
package com.almebex.app.lib.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.textfield.TextInputLayout;
import com.almebex.app.lib.R;
import com.almebex.app.lib.app.AppConfig;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.helper.ToastManager;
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
 * One onClick handles the gender, country, state and city fields and the register button,
 * dispatching on the clicked view's id.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = RegisterActivity.class.getSimpleName();
    public Toolbar mToolbar;
    public EditText inputEmail, inputPassword, inputFname, inputLname, inputMobile, inputAddress,inputCompanyName,inputCity, inputState, inputPostalCode,inputGSTIN;
    public EditText inputCountry,inputGender;
    public TextInputLayout inputLayoutEmail, inputLayoutPassword, inputLayoutFname, inputLayoutLname, inputLayoutMobile, inputLayoutAddress, inputLayoutCity,inputLayoutCompanyName,inputLayoutGSTIN,
            inputLayoutState, inputLayoutPostalCode,inputLayoutCountry,inputLayoutGender;
    private Button btnRegister;
    /**
     * Wraps the company and GSTIN inputs; onCreate shows or hides it once, from the session flag.
     */
    public LinearLayout layoutCompanyGSTIN;
    public Context mContext;
    // Session Manager Class
    public SessionManager session;
    // SQLite database handler
    public SQLiteHandler db;
    public ProgressDialog pDialog;
    public ToastManager toastManager;
    /**
     * Read from the launch intent only when it carries a "prefName" extra; otherwise these stay
     * null.
     */
    public String mainUrl, domain, token, webUrl, storeId, prefName, dbName;
    /**
     * Records the completed-registration event after a successful sign-up.
     */
    AppEventsLogger logger;
    private RadioGroup radioGroupUserType;
    private RadioButton rbConsumer, rbWholesaler;
    /**
     * Holds the whole tree from the server, with each country's states and each state's cities as
     * child lists.
     */
    public ArrayList<Masters> countryList = new ArrayList<>();
    /**
     * stateList holds the children of the picked country and cityList those of the picked state;
     * the pickers, onClick and validateField all read them.
     */
    public ArrayList<Masters> stateList = new ArrayList<>();
    public ArrayList<Masters> cityList = new ArrayList<>();
    /**
     * Ids sent with the registration. They stay "0" until an item is picked from a list, so a
     * state or city typed as free text goes out with id "0" and only its name.
     */
    public String shippingCountryId = "0", shippingStateId = "0", shippingCityId = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Keeps the keyboard closed when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mContext = RegisterActivity.this;
        logger = AppEventsLogger.newLogger(this);
        // All seven values are read together, so either all come from the intent or none do.
        if (getIntent().hasExtra("prefName")) {
            prefName = getIntent().getStringExtra("prefName");
            dbName = getIntent().getStringExtra("dbName");
            mainUrl = getIntent().getStringExtra("mainUrl");
            domain = getIntent().getStringExtra("domain");
            webUrl = getIntent().getStringExtra("webUrl");
            storeId = getIntent().getStringExtra("storeId");
            token = getIntent().getStringExtra("token");
        }
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setContentInsetStartWithNavigation(0);
        mToolbar.setTitleTextColor(Color.BLACK);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Create an Account");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The close icon acts as home, which onOptionsItemSelected routes to onBackPressed and its
        // slide-down animation.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.baseline_close_black_24);
        toastManager = new ToastManager(mContext);
        pDialog = new ProgressDialog(mContext);
        // Session manager
        session = new SessionManager(mContext, prefName);
        // SQLite database handler
        db = new SQLiteHandler(mContext, dbName);

        // Must run before the GSTIN check below, because it is what assigns layoutCompanyGSTIN.
        bindActivity();

        if (session.isShowGstin()) {
            layoutCompanyGSTIN.setVisibility(View.VISIBLE);
        } else {
            layoutCompanyGSTIN.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every form view and attaches this activity as the click listener for the four
     * picker fields and the register button. The other inputs are plain typed fields.
     */
    private void bindActivity() {
        layoutCompanyGSTIN = findViewById(R.id.layoutCompanyGSTIN);
        inputLayoutEmail = (TextInputLayout) findViewById(R.id.input_layout_email);
        inputLayoutPassword = (TextInputLayout) findViewById(R.id.input_layout_password);
        inputLayoutFname = (TextInputLayout) findViewById(R.id.input_layout_fname);
        inputLayoutLname = (TextInputLayout) findViewById(R.id.input_layout_lname);
        inputLayoutCompanyName = findViewById(R.id.input_layout_company);
        inputLayoutGSTIN = findViewById(R.id.input_layout_gstin);
        inputLayoutMobile = (TextInputLayout) findViewById(R.id.input_layout_mobile);
        inputLayoutGender = findViewById(R.id.input_layout_gender);
        inputLayoutAddress = (TextInputLayout) findViewById(R.id.input_layout_address);
        inputLayoutCountry = findViewById(R.id.input_layout_country);
        inputLayoutState = findViewById(R.id.input_layout_state);
        inputLayoutCity = findViewById(R.id.input_layout_city);
        inputLayoutPostalCode = findViewById(R.id.input_layout_postcode);

        inputEmail = (EditText) findViewById(R.id.input_email);
        inputPassword = (EditText) findViewById(R.id.input_password);
        inputFname = (EditText) findViewById(R.id.input_fname);
        inputLname = (EditText) findViewById(R.id.input_lname);
        inputCompanyName = findViewById(R.id.input_company);
        inputGSTIN = findViewById(R.id.input_gstin);
        inputMobile = (EditText) findViewById(R.id.input_mobile);
        inputGender  = (EditText) findViewById(R.id.input_gender);
        inputAddress = (EditText) findViewById(R.id.input_address);
        inputCountry = findViewById(R.id.input_country);
        inputState = findViewById(R.id.input_state);
        inputCity = findViewById(R.id.input_city);
        inputPostalCode = findViewById(R.id.input_postcode);

        // Clicks on these fields still reach onClick when state or city has become a typed field,
        // but onClick opens a picker only when its list is non-empty.
        inputGender.setOnClickListener(this);
        inputCountry.setOnClickListener(this);
        inputState.setOnClickListener(this);
        inputCity.setOnClickListener(this);

        btnRegister = (Button) findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(this);
        radioGroupUserType = findViewById(R.id.radioGroupUserType);
        rbConsumer = findViewById(R.id.rbConsumer);
        rbWholesaler = findViewById(R.id.rbWholesaler);


        // The consumer/wholesaler choice is shown only for these three store ids. When it is
        // hidden, submitRegistration still reads rbWholesaler.isChecked() for is_wholesaler.
        if (storeId.equals("2940") || storeId.equals("4") || storeId.equals("2868")) {
            radioGroupUserType.setVisibility(View.VISIBLE);
        } else {
            radioGroupUserType.setVisibility(View.GONE);
        }
        // Changes only the label; the choice is still sent as is_wholesaler.
        if (storeId.equals("2868")) {
            rbWholesaler.setText("I am a Designer");
        }
    }

    /**
     * Builds a label list parallel to countryList, so label index i names country i and a chosen
     * label maps back to its Masters entry.
     */
    public void showCountrySpinner() {
        final ArrayList<String> lables = new ArrayList<>();
        for (int i = 0; i < countryList.size(); i++) {
            lables.add(countryList.get(i).getName());
        }

        SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(lables);
        searchableListDialog.setTitle("Select Country");
        searchableListDialog.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                // Closes the keyboard and keeps it hidden once a choice is made, since the field
                // is a picker and not a text input.
                InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(inputCountry.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // Maps the label back by position. Example: countries [A, B] give labels ["A",
                // "B"]; picking "B" gives pos 1, and shippingCountryId becomes B's id.
                int pos = lables.indexOf(item);
                inputCountry.setText(countryList.get(pos).getName());
                shippingCountryId = countryList.get(pos).getId();
                // Clears the state and city, because the old picks may not belong to the new
                // country.
                shippingStateId = "0";
                inputState.setText("");
                shippingCityId = "0";
                inputCity.setText("");
                cityList.clear();
                stateList.clear();
                // Fills stateList with the chosen country's states; cityList stays empty until a
                // state is picked.
                stateList.addAll(countryList.get(pos).getChildList());
                // If the country has states, state and city become tap-only pickers with a down
                // arrow. If not, both become editable text fields with word capitals, and their
                // ids stay "0".
                if (stateList.size() > 0) {
                    inputState.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_keyboard_arrow_down_black_18, 0);
                    inputState.setFocusable(false);
                    inputState.setFocusableInTouchMode(false);
                    inputCity.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_keyboard_arrow_down_black_18, 0);
                    inputCity.setFocusable(false);
                    inputCity.setFocusableInTouchMode(false);
                } else {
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

        searchableListDialog.show(getFragmentManager(), TAG);

    }

    /**
     * Works like the country picker one level down: it lists stateList, and the chosen state's
     * cities refill cityList.
     */
    public void showStateSpinner() {
        final ArrayList<String> lables = new ArrayList<>();
        for (int i = 0; i < stateList.size(); i++) {
            lables.add(stateList.get(i).getName());
        }

        SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(lables);
        searchableListDialog.setTitle("Select State");
        searchableListDialog.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(inputState.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                int pos = lables.indexOf(item);
                inputState.setText(stateList.get(pos).getName());
                // A new state invalidates the current city, so its id and text are reset before
                // cityList is refilled.
                shippingStateId = stateList.get(pos).getId();
                shippingCityId = "0";
                inputCity.setText("");
                cityList.clear();
                cityList.addAll(stateList.get(pos).getChildList());
                // With cities, the city field becomes a tap-only picker; with none, it becomes a
                // typed field and shippingCityId stays "0".
                if (cityList.size() > 0) {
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
        searchableListDialog.show(getFragmentManager(), TAG);

    }

    /**
     * The last level of the chain: picking a city sets only its text and id, with nothing below it
     * to reset.
     */
    public void showCitySpinner() {
        final ArrayList<String> lables = new ArrayList<>();
        for (int i = 0; i < cityList.size(); i++) {
            lables.add(cityList.get(i).getName());
        }

        SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(lables);
        searchableListDialog.setTitle("Select City");
        searchableListDialog.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(inputCity.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // The same parallel-index lookup as the country picker, against cityList.
                int pos = lables.indexOf(item);
                inputCity.setText(cityList.get(pos).getName());
                shippingCityId = cityList.get(pos).getId();
            }
        });
        searchableListDialog.show(getFragmentManager(), TAG);
    }

    /**
     * Reloads the shipping tree each time the activity resumes, not only on first creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getCustomerShippingData();
    }

    /**
     * Posts controller/action parameters to mainUrl. The reply carries response[0].status, then
     * data[0].success and data[0].shipping_country_states, each country holding states and each
     * state holding cities.
     */
    public void getCustomerShippingData() {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                mainUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Profile Response: " + response.toString());
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jsonArray1 = jObj.getJSONArray("response");
                    JSONObject respObj = jsonArray1.getJSONObject(0);
                    String status = respObj.getString("status");

                    // Only status "1" goes on to read "data"; any other status shows the server's
                    // errormsg and leaves the lists as they were.
                    if (status.equals("1")) {

                        JSONArray jsonArray2 = jObj.getJSONArray("data");
                        JSONObject jsonObject2 = jsonArray2.getJSONObject(0);
                        boolean success = jsonObject2.getBoolean("success");
                        // The lists are emptied before the success check, so a reply with success
                        // false leaves all three empty.
                        countryList.clear();
                        stateList.clear();
                        cityList.clear();
                        if (success) {
                            // Countries, each with its states, each with its cities
                            JSONArray jsonArray = jsonObject2.getJSONArray("shipping_country_states");
                            // Builds the three levels from "id" plus "country_name", "state_name"
                            // or "city_name", attaching each level's list to its parent with
                            // setChildList.
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    Masters masters = new Masters();
                                    masters.setId(jsonObject.getString("id"));
                                    masters.setName(jsonObject.getString("country_name"));
                                    ArrayList<Masters> states = new ArrayList<>();
                                    JSONArray stateArray = jsonObject.getJSONArray("states");
                                    for (int j = 0; j < stateArray.length(); j++) {
                                        JSONObject jsonObject1 = stateArray.getJSONObject(j);
                                        Masters state = new Masters();
                                        state.setId(jsonObject1.getString("id"));
                                        state.setName(jsonObject1.getString("state_name"));
                                        ArrayList<Masters> cities = new ArrayList<>();
                                        JSONArray cityArray = jsonObject1.getJSONArray("cities");
                                        for (int k = 0; k < cityArray.length(); k++) {
                                            JSONObject cityObject = cityArray.getJSONObject(k);
                                            Masters city = new Masters();
                                            city.setId(cityObject.getString("id"));
                                            city.setName(cityObject.getString("city_name"));
                                            cities.add(city);
                                        }
                                        state.setChildList(cities);
                                        states.add(state);
                                    }
                                    masters.setChildList(states);
                                    countryList.add(masters);
                                }
                            }
                            // A reload keeps the picked country's states and the picked state's cities
                            for (int i = 0; i < countryList.size(); i++) {
                                // Matches by id against the current picks. Example: if
                                // shippingCountryId is "5" and the country with id "5" has three
                                // states, stateList gets those three again, and the picked state
                                // likewise brings back its cities.
                                if (countryList.get(i).getId().equals(shippingCountryId))
                                    stateList.addAll(countryList.get(i).getChildList());
                            }
                            for (int i = 0; i < stateList.size(); i++) {
                                if (stateList.get(i).getId().equals(shippingStateId))
                                    cityList.addAll(stateList.get(i).getChildList());
                            }
                        } else {
                            String message = jsonObject2.getString("message");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String errormsg = respObj.getString("errormsg");
                        Toast.makeText(getApplicationContext(), errormsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Profile Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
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
        // No response caching, so each resume asks the server again.
        strReq.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    /**
     * The isShowing guard keeps a second show call from stacking the dialog.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Safe to call from both success and error callbacks, since it dismisses only a visible
     * dialog.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's close icon goes through onBackPressed, so it gets the same exit
            // animation.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Plays the slide-down animation as the activity finishes.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so view inflation passes through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * State needs a country name and city needs a state name, both checked by field text. When the
     * relevant list is empty, a tap does nothing more and the field stays typeable.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.input_city) {
            if (inputState.getText().toString().isEmpty()) {
                Toast.makeText(mContext, "Please select state first", Toast.LENGTH_SHORT).show();
            } else {
                if (cityList.size() > 0)
                    showCitySpinner();
            }
        } else if (id == R.id.input_state) {
            if (inputCountry.getText().toString().isEmpty()) {
                Toast.makeText(mContext, "Please select country first", Toast.LENGTH_SHORT).show();
            } else {
                if (stateList.size() > 0)
                    showStateSpinner();
            }
        } else if (id == R.id.input_country) {
            showCountrySpinner();
        } else if (id == R.id.btnRegister) {
            submitForm();
        } else if (id == R.id.input_gender) {
            showGenderSpinner();
        }
    }

    /**
     * Checks run in the order email, password, first name, last name, mobile, gender, address,
     * country, state, city, postcode, and stop at the first empty one. Company and GSTIN are not
     * checked.
     */
    public void submitForm() {
        if (!validateField(inputLayoutEmail, inputEmail, 10)) {
            return;
        }
        if (!validateField(inputLayoutPassword, inputPassword, 11)) {
            return;
        }
        if (!validateField(inputLayoutFname, inputFname, 1)) {
            return;
        }
        if (!validateField(inputLayoutLname, inputLname, 2)) {
            return;
        }
        if (!validateField(inputLayoutMobile, inputMobile, 3)) {
            return;
        }
        if (!validateField(inputLayoutGender, inputGender, 4)) {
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
        // The trimmed password must be at least 6 characters; "abc12" has length 5 and is
        // rejected.
        if (inputPassword.getText().toString().trim().length() < 6) {
            toastManager.showInfoMessage("In Password field please enter minimum six digit");
            inputPassword.requestFocus();
            return;
        } else if (inputCountry.getText().toString().equalsIgnoreCase("india") && inputMobile.getText().toString().length() != 10) {
            toastManager.showInfoMessage("Mobile Number should be 10 digit only");
            inputMobile.requestFocus();
            return;
        }
        submitRegistration();
    }

    /**
     * A fixed three-item list shown in the same searchable dialog the location pickers use.
     */
    public void showGenderSpinner() {
        final ArrayList<String> lables = new ArrayList<>();
        lables.add("Male");
        lables.add("Female");
        lables.add("Other");

        SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(lables);
        searchableListDialog.setTitle("Select Gender");
        searchableListDialog.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(inputGender.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // Stores the chosen label itself; submitRegistration sends this text as gender.
                inputGender.setText(item.toString());
            }
        });

        searchableListDialog.show(getFragmentManager(), TAG);

    }

    /**
     * Returns false for a blank or whitespace-only field, after putting the error on its layout
     * and focusing the input. The int code only chooses the message, and 0 or any unlisted code
     * gets the generic one.
     */
    public boolean validateField(TextInputLayout layout, EditText editText, int field) {
        if (editText.getText().toString().trim().isEmpty()) {
            switch (field) {
                case 1:
                    layout.setError(getString(R.string.err_msg_fname));
                    break;
                case 2:
                    layout.setError(getString(R.string.err_msg_lname));
                    break;
                case 3:
                    layout.setError(getString(R.string.err_msg_mobile));
                    break;
                case 4:
                    layout.setError(getString(R.string.err_msg_gender));
                    break;
                case 5:
                    layout.setError(getString(R.string.err_msg_address));
                    break;
                case 6:
                    layout.setError(getString(R.string.err_msg_country));
                    break;
                case 7:
                    // Chooses the list wording when a state list exists and the typed wording when
                    // the field is free text; case 8 does the same for cities.
                    if (stateList.size() > 0) {
                        layout.setError(getString(R.string.err_msg_state_list));
                    } else {
                        layout.setError(getString(R.string.err_msg_state));
                    }
                    break;
                case 8:
                    if (cityList.size() > 0) {
                        layout.setError(getString(R.string.err_msg_city_list));
                    } else {
                        layout.setError(getString(R.string.err_msg_city));
                    }
                    break;
                case 9:
                    layout.setError(getString(R.string.err_msg_postcode));
                    break;
                case 10:
                    layout.setError(getString(R.string.err_msg_remail));
                    break;
                case 11:
                    layout.setError(getString(R.string.err_msg_rpass));
                    break;
                default:
                    layout.setError(getString(R.string.err_msg_field));
                    break;
            }
            requestFocus(editText);
            return false;
        } else {
            // Clears any earlier error on a field that is now filled, so a corrected field stops
            // showing its old message.
            layout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Forces the keyboard open only if the view actually took focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Shows the progress dialog and posts the form to webUrl plus AppConfig.REGISTER_URL. The
     * reply is read from response.success, response.message and response.data's customer and order
     * objects.
     */
    public void submitRegistration() {
        pDialog.setMessage("Please Wait");
        showDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                webUrl + AppConfig.REGISTER_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                // Dismissed before parsing, so the dialog closes on success, server rejection and
                // JSON errors alike.
                hideDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject jsonObject1 = jObj.getJSONObject("response");
                    // On false, only the server message is shown; nothing is stored and the screen
                    // stays open for another attempt.
                    if (jsonObject1.getBoolean("success")) {

                        // Logged before parsing the customer data, so it is recorded even if a
                        // later key turns out to be missing.
                        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
                        // user successfully registered
                        // Now store the user in sqlite
                        JSONObject jsonObject2 = jsonObject1.getJSONObject("data");

                        JSONObject jsonObject3 = jsonObject2.getJSONObject("customer");
                        String uid = jsonObject3.getString("customer_id");
                        // The stored name is first and last name joined by one space, e.g. "Ann"
                        // and "Lee" give "Ann Lee".
                        String name = jsonObject3.getString("first_name") + " " + jsonObject3.getString("last_name");
                        String email = jsonObject3.getString("email");

                        JSONObject jsonObject4 = jsonObject2.getJSONObject("order");
                        // The server's order id replaces the session's cart order id.
                        session.setCartOrderId(jsonObject4.getString("id"));

                        // Inserting row in users table
                        db.addUser(uid, name, email);
                        // Login is marked only after the user row is written, so a JSON error on
                        // an earlier key leaves the session logged out.
                        session.setLogin(true);
                        String message = jsonObject1.getString("message");
                        toastManager.showSuccessMessage(message);
                        // Closes the form after success, with the same slide-down animation as
                        // back.
                        finish();
                        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
                    } else {
                        String errormsg = jsonObject1.getString("message");
                        toastManager.showInfoMessage(errormsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    toastManager.showWarningMessage("Json error: " + e.getMessage());
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                toastManager.showErrorMessage(error.toString());
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to register url
                Map<String, String> params = new HashMap<String, String>();
                params.put("first_name", inputFname.getText().toString().trim());
                params.put("last_name", inputLname.getText().toString().trim());
                params.put("company_name", inputCompanyName.getText().toString().trim());
                params.put("gstin", inputGSTIN.getText().toString().trim());
                params.put("email", inputEmail.getText().toString().trim());
                params.put("password", inputPassword.getText().toString().trim());
                params.put("phone", inputMobile.getText().toString().trim());
                params.put("gender", inputGender.getText().toString().trim());
                params.put("address", inputAddress.getText().toString().trim());
                params.put("country_id", shippingCountryId);
                params.put("state_id", shippingStateId);
                params.put("state_name", inputState.getText().toString().trim());
                params.put("city_name", inputCity.getText().toString().trim());
                params.put("city_id", shippingCityId);
                params.put("zip", inputPostalCode.getText().toString().trim());
                // Sent as "1" on every request; the form has no agreement control to read it from.
                params.put("agree", "1");
                // The session's cart session, currency and order ids go with the sign-up, linking
                // it to the cart already on the device.
                params.put("session_id", session.getCartSessionId());
                params.put("currency_id", session.getCurrencyId());
                params.put("order_id", session.getCartOrderId());
                // Sends "1" only when the wholesaler button is checked, whether or not the radio
                // group is visible.
                if (rbWholesaler.isChecked()) {
                    params.put("is_wholesaler", "1");
                } else {
                    params.put("is_wholesaler", "0");
                }
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
                // The device id comes from the same prefs file under "regId"; "" is sent when it
                // is missing.
                params.put("google_device_id", prefs.getString("regId", ""));
                // Log without the password
                Map<String, String> logParams = new HashMap<String, String>(params);
                logParams.remove("password");
                Log.d(TAG, logParams.toString());
                return params;
            }

        };
// Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        strReq.setShouldCache(false);
        // The retry policy set above allows 20000 ms per attempt and 0 retries, so a timed-out
        // registration is not posted again. With caching off, every submit reaches the server.
        AppController.getInstance().addToRequestQueue(strReq, "req_login");

    }
}
