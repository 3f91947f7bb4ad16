/*
 * Startup screen that prepares session state and decides where the app goes next. Each resume
 * makes sure a cart session id exists, sets the popup flag and, after a 2-second delay, checks
 * connectivity. When offline it shows a retry dialog; when online it asks the update library for
 * the latest Play Store version and passes it, or an empty string, to getStoreData. getStoreData
 * POSTs a store start request and copies currency, store and template settings from the JSON reply
 * into SessionManager. It then opens HomeActivity or shows an expiry, password, forced-update or
 * optional-update dialog.
 */
package com.pelnodex.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelnodex.R;
import com.pelnodex.app.AppConfig;
import com.pelnodex.app.AppController;
import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;
import com.almebex.app.lib.helper.ConnectivityReceiver;
import com.almebex.app.lib.helper.SessionManager;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Set in onCreate and used by every later step as the Context for the session and the update
     * check.
     */
    private Context mContext;
    /**
     * Recreated on every resume; the delayed check and the network callbacks read it, and it is
     * assigned before the check is posted.
     */
    private SessionManager session;
    /**
     * Source of random bits for nextSessionId.
     */
    private SecureRandom random = new SecureRandom();
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * the posted check runs on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mContext = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        session = new SessionManager(mContext, AppConfig.PREF_NAME);

        // A cart session id is generated only when none is stored, so later resumes keep the first
        // one. getCartSessionId must return non-null for isEmpty to work.
        if (session.getCartSessionId().isEmpty()) {
            session.setCartSessionId(nextSessionId());
        }

        // The popup flag is set back to true on every resume, not just the first.
        session.setShowPopupImage(true);

        // Each resume posts the delayed check and onPause removes it while still pending, so a
        // return during the wait runs it once and leaving before it fires runs it never.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashActivity.this.checkConnection();
            }
        }, 2000);
    }

    @Override
    protected void onPause() {
        // Clears every pending message on this handler, which here means only the delayed
        // connectivity check; work already started by that check is not affected.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Both outcomes of the Play Store lookup lead to getStoreData, so startup continues even if
     * the lookup fails. The version passed on is empty when no update is available or the lookup
     * errors.
     */
    private void appUpdateCheck() {
        AppUpdaterUtils appUpdaterUtils = new AppUpdaterUtils(mContext);

        appUpdaterUtils.setUpdateFrom(UpdateFrom.GOOGLE_PLAY);

        appUpdaterUtils.withListener(new AppUpdaterUtils.UpdateListener() {
            @Override
            public void onSuccess(Update update, Boolean isUpdateAvailable) {
                if (isUpdateAvailable) {
                    getStoreData(update.getLatestVersion());
                } else {
                    getStoreData("");
                }
            }

            @Override
            public void onFailed(AppUpdaterError error) {
                getStoreData("");
            }
        });

        appUpdaterUtils.start();
    }

    /**
     * Also called again by the network dialog's Try Again button, which shows a fresh dialog each
     * time the device is still offline.
     */
    private void checkConnection() {
        if (ConnectivityReceiver.isConnected()) {
            appUpdateCheck();
        } else {
            displayDialog();
        }
    }

    /**
     * version is the Play Store's latest version name when an update was reported, otherwise "".
     * It is compared below with the installed versionName to pick the next screen.
     */
    private void getStoreData(final String version) {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_MAIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Store Response: " + response.toString());

                try {
                    // The reply must hold a "response" array whose first object has "status"; any
                    // missing key throws JSONException, which ends in the toast at the bottom.
                    JSONObject jObj = new JSONObject(response);
                    JSONObject resObj = jObj.getJSONArray("response")
                            .getJSONObject(0);
                    String status = resObj.getString("status");

                    // status is compared as the string "1"; any other value shows "errormsg"
                    // instead.
                    if (status.equals("1")) {

                        JSONObject dataObj = jObj.getJSONArray("data")
                                .getJSONObject(0);
                        boolean success = dataObj.getBoolean("success");

                        if (success) {
                            JSONObject storeObj = dataObj.getJSONObject("stores");

                            // The six currency values are written only when nothing is stored yet,
                            // so values saved earlier survive restarts. Every setting from
                            // language_id onward is overwritten on each start.
                            if (session.getCurrencyId().isEmpty()) {
                                session.setCurrencyId(storeObj.getString("currency_id"));
                            }

                            if (session.getCurrencyCode().isEmpty()) {
                                session.setCurrencyCode(storeObj.getString("currency_code"));
                            }

                            if (session.getCurrencySymbol().isEmpty()) {
                                session.setCurrencySymbol(storeObj.getString("currency_symbol"));
                            }

                            if (session.getConversionRate().isEmpty()) {
                                session.setConversionRate(storeObj.getString("conversion_rate"));
                            }

                            if (session.getCurrencyValue().isEmpty()) {
                                session.setCurrencyValue(storeObj.getString("currency_value"));
                            }

                            if (session.getCurrencyValueFormat().isEmpty()) {
                                session.setCurrencyValueFormat(storeObj.getString("currency_value_format"));
                            }

                            session.setLanguageId(storeObj.getString("language_id"));
                            session.setServiceableArea(storeObj.getBoolean("is_servicable_area"));
                            session.setShowRewardPointLedger(storeObj.getBoolean("reward_point"));
                            session.setDeliveryPincodeEnable(storeObj.getBoolean("delivery_pincode_enable"));
                            // gift_card_voucher is a string flag: only "1" enables it, and any
                            // other value disables it.
                            session.setGiftVoucherEnable(storeObj.getString("gift_card_voucher").equals("1"));

                            JSONObject settingsObj = dataObj.getJSONArray("template_settings").getJSONObject(0);

                            session.setMultiCurrency(settingsObj.getBoolean("show_multi_currency"));

                            // Only "1" turns each of these two flags on; any other string,
                            // including "", turns it off.
                            if (settingsObj.getString("hide_multi_currency_dropdown").equals("1")) {
                                session.setHideCurrency(true);
                            } else {
                                session.setHideCurrency(false);
                            }

                            if (settingsObj.getString("show_company_name_gstin").equals("1")) {
                                session.setShowGstin(true);
                            } else {
                                session.setShowGstin(false);
                            }

                            // The test is inverted here: only "0" shows the price. For example,
                            // "1" or "" both hide it, and the next check treats
                            // show_product_price_after_login the same way.
                            if (settingsObj.getString("hide_product_price").equals("0")) {
                                session.setHidePrice(false);
                            } else {
                                session.setHidePrice(true);
                            }

                            if (settingsObj.getString("show_product_price_after_login").equals("0")) {
                                session.setShowPriceAfterLogin(false);
                            } else {
                                session.setShowPriceAfterLogin(true);
                            }

                            session.setStorePickUp(settingsObj.getBoolean("show_store_pickup"));
                            session.setShowGoogleMap(settingsObj.getBoolean("show_google_map"));
                            // Read with getInt, so a non-numeric value throws JSONException and
                            // aborts the rest of the setup.
                            session.setCategoryItemRow(settingsObj.getInt("device_category_item_per_row"));
                            session.setCategoryLinear(settingsObj.getBoolean("device_is_category_linear"));
                            session.setCategoryWithProducts(settingsObj.getBoolean("device_is_category_with_product"));
                            session.setDisplayAddInList(settingsObj.getBoolean("show_category_add_cart"));
                            session.setShowVariantCount(settingsObj.getBoolean("show_variant_count"));
                            session.setLoginWithMobileOtp(settingsObj.getBoolean("show_mobile_checkout"));
                            session.setProductColorVariantSettings(settingsObj.getBoolean("product_color_variant_settings"));

                            // versionName of the installed app, compared with the Play Store
                            // version below.
                            try {
                                String versionName = getPackageManager()
                                        .getPackageInfo(getPackageName(), 0).versionName;

                                // With no update reported, the expiry check runs before the
                                // password check; only a store that is neither expired nor
                                // password protected reaches HomeActivity.
                                if (version.isEmpty()) {
                                    if (storeObj.getBoolean("is_expired")) {
                                        String phone = storeObj.getString("phone");
                                        displayExpiryDialog(phone);
                                    } else if (storeObj.getBoolean("password_protected")) {
                                        displayPasswordDialog();
                                    } else {
                                        Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                                        startActivity(intent);
                                        finish();
                                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                    }
                                } else if (version.equals(versionName)) {
                                    if (storeObj.getBoolean("is_expired")) {
                                        String phone = storeObj.getString("phone");
                                        displayExpiryDialog(phone);
                                    } else if (storeObj.getBoolean("password_protected")) {
                                        displayPasswordDialog();
                                    } else {
                                        Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                                        startActivity(intent);
                                        finish();
                                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                    }
                                } else {
                                    // Any other version skips the expiry and password checks. For
                                    // example, Play reports "2.1" and "2.0" is installed: is_major
                                    // true shows the dialog with no way forward, and false shows
                                    // the one with Skip.
                                    if (storeObj.getBoolean("is_major")) {
                                        displayMajorDialog();
                                    } else {
                                        displayMinorDialog();
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            }
                        } else {
                            // When success is false, the message is toasted and the splash stays
                            // on screen with no navigation and no retry.
                            String message = dataObj.getString("message");
                            Toast.makeText(SplashActivity.this
                                            .getApplicationContext(), message,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Error in response
                        String errorMsg = jObj
                                .getString("errormsg");
                        Toast.makeText(SplashActivity.this
                                        .getApplicationContext(), errorMsg,
                                Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // A malformed reply leaves the user on the splash with only a toast.
                    e.printStackTrace();
                    Toast.makeText(SplashActivity.this.getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG)
                            .show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is shown as a toast; nothing is retried.
                Log.e(TAG, "Store Error: " + error.getMessage());
                Toast.makeText(SplashActivity.this.getApplicationContext(),
                        error.toString(),
                        Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("controller", "store");
                params.put("action", "start");
                params.put("store_domain_name", AppConfig.DOMAIN);
                params.put("store_website_url", AppConfig.WEB_URL);
                params.put("store_id", AppConfig.STORE_ID);
                params.put("app_token", AppConfig.TOKEN);
                Log.d("params", params.toString());
                return params;
            }
        };
        // Caching is off so every start reads fresh store settings.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq,
                "req_login");
    }

    /**
     * The dialog cannot be dismissed, so Try Again is the only way forward from the offline state.
     */
    private void displayDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.network_title);
        alertDialogBuilder
                .setMessage(R.string.network_message)
                .setCancelable(false)
                .setPositiveButton("Try Again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                SplashActivity.this.checkConnection();
                            }
                        }
                );

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The store's phone number is appended after the expiry text, separated by a space.
     */
    private void displayExpiryDialog(final String phone) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.expiry_title);

        alertDialogBuilder
                .setMessage(getResources().getString(R.string.expiry_message) + " " + phone)
                .setCancelable(false)
                .setPositiveButton("Close App",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                // Closing only finishes this activity; with the splash as the sole
                                // screen that ends the app's visible task.
                                finish();
                            }
                        }
                );

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Not cancelable, and its only button closes the splash, so a password-protected store cannot
     * be entered from here.
     */
    private void displayPasswordDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.password_title);

        alertDialogBuilder
                .setMessage(getResources().getString(R.string.password_message))
                .setCancelable(false)
                .setPositiveButton("Close App",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                finish();
                            }
                        }
                );

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Forced update: the single button finishes the splash and opens the store listing, so the
     * user cannot reach the home screen.
     */
    private void displayMajorDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.update_title);
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.update_message))
                .setCancelable(false)
                .setPositiveButton("Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                final String appPackageName = getPackageName();
                                try {
                                    finish();
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    finish();
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id="
                                                    + appPackageName)));
                                }
                            }
                        }
                );

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Optional update: Update Now behaves like the forced dialog, while Skip continues to
     * HomeActivity.
     */
    private void displayMinorDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.update_title);
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.update_message))
                .setCancelable(false)
                .setPositiveButton("Update Now",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                final String appPackageName = getPackageName();
                                try {
                                    finish();
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    finish();
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id="
                                                    + appPackageName)));
                                }
                            }
                        }
                )
                .setNegativeButton("Skip",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                // Skipping leads to HomeActivity without checking expiry or
                                // password, since this dialog is reached only on the
                                // mismatched-version path.
                                startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                                finish();
                                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                dialog.cancel();
                            }
                        }
                );

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Builds a random 160-bit number and writes it in base 32, at 5 bits per digit, so it has at
     * most 32 digits; leading zero digits are dropped, so it can be shorter.
     */
    public String nextSessionId() {
        return new BigInteger(160, random).toString(32);
    }
}
