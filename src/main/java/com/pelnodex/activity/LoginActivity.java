/*
 * Wires a login form to a Volley POST and writes the signed-in state only after the server accepts
 * the credentials. onCreate builds the toolbar, helpers and listeners. A tap on the login button
 * runs submitForm, which checks the fields and then calls login. login's response listener parses
 * the reply and either stores the customer and finishes, or shows the server's message in a toast.
 * onResume is the second way out: it finishes the screen whenever the session already reports a
 * login.
 */
package com.pelnodex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.pelnodex.R;
import com.pelnodex.app.AppConfig;
import com.almebex.app.lib.activity.RegisterActivity;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.helper.ToastManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen: posts customer/login and, on success, stores the user the way RegisterActivity
 * does (cart order id, user row, login flag), then closes back to the screen that opened it. The
 * link opens the library's RegisterActivity; a registration that succeeds there closes this
 * screen too on return.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = LoginActivity.class.getSimpleName();
    public Context mContext;
    public Toolbar mToolbar;
    public EditText inputEmail, inputPassword;
    public TextInputLayout inputLayoutEmail, inputLayoutPassword;
    public Button btnLogin;
    public TextView btnCreateAccount;
    /**
     * Opened on AppConfig.PREF_NAME and AppConfig.DB_NAME, the same names HomeActivity uses, so a
     * login stored here is what HomeActivity reads back in readCustomer.
     */
    public SessionManager session;
    public SQLiteHandler db;
    /**
     * Shown for the length of one login request and dismissed in both the success and the error
     * listener.
     */
    public ProgressDialog pDialog;
    public ToastManager toastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mContext = LoginActivity.this;

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Login");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The close icon replaces the up arrow; onOptionsItemSelected sends its tap through
        // onBackPressed.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.baseline_close_white_24);

        toastManager = new ToastManager(mContext);
        pDialog = new ProgressDialog(mContext);
        session = new SessionManager(mContext, AppConfig.PREF_NAME);
        db = new SQLiteHandler(mContext, AppConfig.DB_NAME);

        inputLayoutEmail = findViewById(R.id.input_layout_email);
        inputLayoutPassword = findViewById(R.id.input_layout_password);
        inputEmail = findViewById(R.id.input_email);
        inputPassword = findViewById(R.id.input_password);
        btnLogin = findViewById(R.id.btnLogin);
        btnCreateAccount = findViewById(R.id.btnCreateAccount);
        btnLogin.setOnClickListener(this);
        btnCreateAccount.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from RegisterActivity with an account made there: nothing is left to do here.
        if (session.isLoggedIn()) {
            // onResume also runs right after onCreate, so if the screen is opened while a login is
            // already stored, it closes at once.
            finish();
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnLogin) {
            submitForm();
        } else if (id == R.id.btnCreateAccount) {
            Intent intent = new Intent(mContext, RegisterActivity.class);
            // The extras carry the same preference and database names and store values this screen
            // uses.
            intent.putExtra("prefName", AppConfig.PREF_NAME);
            intent.putExtra("dbName", AppConfig.DB_NAME);
            intent.putExtra("mainUrl", AppConfig.URL_MAIN);
            intent.putExtra("domain", AppConfig.DOMAIN);
            intent.putExtra("webUrl", AppConfig.WEB_URL);
            intent.putExtra("storeId", AppConfig.STORE_ID);
            intent.putExtra("token", AppConfig.TOKEN);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
        }
    }

    /**
     * Email, then password: the first empty one gets its error and the focus, and nothing is sent.
     */
    public void submitForm() {
        if (!validateField(inputLayoutEmail, inputEmail, getString(R.string.err_msg_remail))) {
            return;
        }
        if (!validateField(inputLayoutPassword, inputPassword, getString(R.string.err_msg_rpass))) {
            return;
        }
        login();
    }

    /**
     * The text is trimmed before the check, so "   " fails like an empty field. On success
     * setErrorEnabled(false) clears an error left by an earlier attempt, and the method returns
     * true.
     */
    private boolean validateField(TextInputLayout layout, EditText editText, String error) {
        if (editText.getText().toString().trim().isEmpty()) {
            layout.setError(error);
            editText.requestFocus();
            return false;
        }
        layout.setErrorEnabled(false);
        return true;
    }

    public void login() {
        // The dialog goes up before the request is queued; each listener below hides it again.
        pDialog.setMessage("Please Wait");
        showDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_MAIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response);
                // Hidden before parsing, so a malformed reply that lands in the catch block can't
                // leave the dialog on screen.
                hideDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Expects a reply shaped like
                    // {"response":[{"status":..,"errormsg":..}],"data":[{"success":..,...}]}. A
                    // status other than "1" shows errormsg; with status "1", data[0].success
                    // decides between login and the data message.
                    JSONObject respObj = jObj.getJSONArray("response").getJSONObject(0);
                    if (respObj.getString("status").equals("1")) {
                        JSONArray jData = jObj.getJSONArray("data");
                        JSONObject dataObj = jData.getJSONObject(0);
                        if (dataObj.getBoolean("success")) {
                            String uid = dataObj.getString("customer_id");
                            // First and last name are joined with one space, e.g. "Ana" and "Lee"
                            // give "Ana Lee", and that is the name HomeActivity shows in its
                            // header.
                            String name = dataObj.getString("first_name") + " " + dataObj.getString("last_name");
                            String email = dataObj.getString("email");
                            // The same state RegisterActivity leaves after a sign-up: the cart
                            // order now belongs to the customer, the user row, then the flag.
                            session.setCartOrderId(dataObj.getString("order_id"));
                            db.addUser(uid, name, email);
                            session.setLogin(true);
                            // Finishing hands control back to the opener. HomeActivity's onResume
                            // then re-reads the customer from db and the session.
                            finish();
                            overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
                        } else {
                            toastManager.showInfoMessage(dataObj.getString("message"));
                        }
                    } else {
                        toastManager.showInfoMessage(respObj.getString("errormsg"));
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
                hideDialog();
                toastManager.showErrorMessage(error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // controller and action pick the server operation. URL_MAIN is the one endpoint,
                // and the store fields sent with them select the store.
                params.put("controller", "customer");
                params.put("action", "login");
                params.put("store_domain_name", AppConfig.DOMAIN);
                params.put("store_website_url", AppConfig.WEB_URL);
                params.put("store_id", AppConfig.STORE_ID);
                params.put("app_token", AppConfig.TOKEN);
                // Both fields are trimmed the same way the validation trimmed them, so surrounding
                // spaces are never sent.
                params.put("email", inputEmail.getText().toString().trim());
                params.put("password", inputPassword.getText().toString().trim());
                // The current cart session id goes with the credentials; the success branch then
                // stores the order_id from the reply as the cart order.
                params.put("session_id", session.getCartSessionId());
                return params;
            }
        };
        // Caching is off, so every tap sends a fresh request instead of reusing an earlier login
        // reply.
        strReq.setShouldCache(false);
        // Queued on the shared AppController queue under the tag "req_login".
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    private void showDialog() {
        // The guard keeps a second tap from calling show on a dialog that is already up.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        // Dismiss is skipped when the dialog isn't showing, so both listeners may call this
        // freely.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routing the toolbar close through onBackPressed gives both exits the same slide-down
            // animation.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The override has to run after super.onBackPressed, since the transition applies to the
        // finish that call starts.
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Views inflated by this activity pass through ViewPump's interceptors because the base
        // context is wrapped before anything is inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
