/*
 * Keeps login state, currency details, cart ids and counters, and store and display flags in one
 * named SharedPreferences file opened in private mode. Each setter writes one key through a shared
 * editor and commits it synchronously. Each getter reads its key straight from the preferences and
 * falls back to a fixed default when the key was never written. Instances built with the same
 * prefName read and write the same values.
 */
package com.almebex.app.lib.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    // LogCat tag
    private static final String TAG = SessionManager.class.getSimpleName();

    /**
     * Opened once in the constructor. Getters read from it directly, so they see every committed
     * write.
     */
    private SharedPreferences preferences;

    // All Shared Preferences Keys
    private static final String IS_FEEDBACK_SUBMITTED   = "isFeedbackSubmitted";
    /**
     * These strings are the keys on disk. Renaming one leaves values saved under the old string
     * unread, so the getter returns its default.
     */
    private static final String IS_SHOW_POPUP_IMAGE     = "isShowPopUpImage";
    private static final String IS_SHOW_GOOGLE_MAP      = "isShowGoogleMap";
    private static final String IS_LOGGEDIN             = "isLoggedIn";
    private static final String IS_LOGIN_WITH_MOBILE_OTP = "isLoginWithMobileOTP";
    private static final String IS_SHOW_REWARD_POINT_LEDGER = "isShowRewardPointLedger";
    private static final String IS_SERVICEABLE_AREA     = "isServiceableArea";
    private static final String IS_DELIVERY_PINCODE_ENABLE = "isDeliveryPincodeEnable";
    private static final String IS_GIFT_VOUCHER_ENABLE = "isGiftVoucherEnable";
    private static final String KEY_ProductColorVariantSettings = "productColorVariantSettings";
    private static final String KEY_MULTI_CURRENCY      = "isMultiCurruncy";
    private static final String KEY_HIDE_CURRENCY       = "hideCurrency";
    private static final String KEY_HIDE_PRICE          = "hidePrice";
    private static final String KEY_SHOW_PRICE_AFTER_LOGIN = "showPriceAfterLogin";
    private static final String KEY_CURRENCY_ID         = "currencyId";
    private static final String KEY_CURRENCY_CODE       = "currencyCode";
    private static final String KEY_CURRENCY_SYMBOL     = "currencySymbol";
    private static final String KEY_CONVERSION_RATE     = "conversionRate";
    private static final String KEY_CURRENCY_VALUE      = "currencyValue";
    private static final String KEY_CURRENCY_VALUE_FORMAT = "currencyValueFormat";
    private static final String GOOGLE_MAP_KEY          = "googleMapAPIKey";
    /**
     * Stored under hideGstin, which setShowGstin and isShowGstin both use.
     */
    private static final String KEY_SHOW_GSTIN          = "hideGstin";
    private static final String KEY_CART_SESSION_ID     = "cartSessionId";
    private static final String KEY_CART_ORDER_ID       = "cartOrderId";
    private static final String KEY_NOTIFICATION_COUNT  = "notificationCount";
    private static final String KEY_CART_COUNT          = "cartCount";
    private static final String KEY_LANGUAGE_ID         = "languageId";
    private static final String KEY_IS_STORE_PICKUP     = "isStorePickUp";
    private static final String KEY_IS_CATEGORY_LINEAR  = "isCategoryLinear";
    private static final String KEY_CATEGORY_ITEM_ROW   = "categoryItemRow";
    private static final String KEY_IS_CATEGORY_WITH_PRODUCTS = "isCategoryWithProducts";
    private static final String KEY_IS_DISPLAY_ADD_IN_LIST = "isDisplayAddInList";
    private static final String KEY_IS_SHOW_VARIANT_COUNT = "isShowVariantCount";

    /**
     * MODE_PRIVATE makes the file readable only by this app's user id.
     */
    private int PRIVATE_MODE = Context.MODE_PRIVATE;
    /**
     * One editor is shared by every setter. Each put is followed by its own commit, so no setter
     * leaves pending edits behind.
     */
    private SharedPreferences.Editor editor;

    // Constructor
    @SuppressLint("CommitPrefEdits")
    public SessionManager(Context context, String prefName) {
        // getSharedPreferences returns one shared instance per file name within the process, so
        // several SessionManagers with the same prefName share state.
        preferences = context.getSharedPreferences(prefName, PRIVATE_MODE);
        // edit() is called once here without a commit; the commits happen in the setters, which is
        // what the lint suppression on the constructor covers.
        editor = preferences.edit();
    }

    public void setLogin(boolean isLoggedIn) {
        editor.putBoolean(IS_LOGGEDIN, isLoggedIn);
        // commit writes to disk synchronously and blocks the calling thread until done. Its
        // boolean result is ignored here.
        editor.commit();
    }

    public boolean isLoggedIn(){
        // Returns false until setLogin(true) has been committed.
        return preferences.getBoolean(IS_LOGGEDIN,false);
    }

    public void setLoginWithMobileOtp(boolean isLoginWithMobileOTP) {
        editor.putBoolean(IS_LOGIN_WITH_MOBILE_OTP, isLoginWithMobileOTP);
        editor.commit();
    }

    public boolean isLoginWithMobileOTP(){
        // Returns false when no value has been stored.
        return preferences.getBoolean(IS_LOGIN_WITH_MOBILE_OTP,false);
    }

    /**
     * Currency fields are stored as strings and read back as "" when unset, so callers need to
     * handle the empty case before parsing.
     */
    public void setCurrencyId(String currencyId) {
        editor.putString(KEY_CURRENCY_ID, currencyId);
        editor.commit();
    }

    public String getCurrencyId(){
        return preferences.getString(KEY_CURRENCY_ID,"");
    }

    public void setCurrencySymbol(String currencySymbol) {
        editor.putString(KEY_CURRENCY_SYMBOL, currencySymbol);
        editor.commit();
    }

    public String getCurrencySymbol(){
        return preferences.getString(KEY_CURRENCY_SYMBOL,"");
    }

    public void setCurrencyCode(String currencyCode) {
        editor.putString(KEY_CURRENCY_CODE, currencyCode);
        editor.commit();
    }

    public String getCurrencyCode(){
        return preferences.getString(KEY_CURRENCY_CODE,"");
    }

    /**
     * The rate is kept as text, so numeric use needs parsing. The unset value "" is not a number.
     */
    public void setConversionRate(String conversionRate) {
        editor.putString(KEY_CONVERSION_RATE, conversionRate);
        editor.commit();
    }

    public String getConversionRate(){
        return preferences.getString(KEY_CONVERSION_RATE,"");
    }

    public void setCurrencyValue(String currencyValue) {
        editor.putString(KEY_CURRENCY_VALUE, currencyValue);
        editor.commit();
    }

    public String getCurrencyValue(){
        return preferences.getString(KEY_CURRENCY_VALUE,"");
    }

    public void setCurrencyValueFormat(String currencyValueFormat) {
        editor.putString(KEY_CURRENCY_VALUE_FORMAT, currencyValueFormat);
        editor.commit();
    }

    public String getCurrencyValueFormat(){
        return preferences.getString(KEY_CURRENCY_VALUE_FORMAT,"");
    }

    public void setLanguageId(String languageId) {
        editor.putString(KEY_LANGUAGE_ID, languageId);
        editor.commit();
    }

    public String getLanguageId(){
        // Returns "" until a language id has been stored.
        return preferences.getString(KEY_LANGUAGE_ID,"");
    }

    public void setCartSessionId(String sessionId) {
        editor.putString(KEY_CART_SESSION_ID, sessionId);
        editor.commit();
    }

    public String getCartSessionId(){
        // Returns "" until a cart session has been stored.
        return preferences.getString(KEY_CART_SESSION_ID,"");
    }

    public void setCartOrderId(String orderId) {
        editor.putString(KEY_CART_ORDER_ID, orderId);
        editor.commit();
    }

    /**
     * Defaults to "0" rather than "", like both counters below, so an unset value still parses as
     * zero.
     */
    public String getCartOrderId(){
        return preferences.getString(KEY_CART_ORDER_ID,"0");
    }

    /**
     * Counters are stored as strings. For example, setCartCount("3") makes getCartCount return
     * "3". Any string is accepted, numeric or not.
     */
    public void setNotificationCount(String count) {
        editor.putString(KEY_NOTIFICATION_COUNT, count);
        editor.commit();
    }

    public String getNotificationCount(){
        return preferences.getString(KEY_NOTIFICATION_COUNT,"0");
    }

    public void setCartCount(String count) {
        editor.putString(KEY_CART_COUNT, count);
        editor.commit();
    }

    public String getCartCount(){
        return preferences.getString(KEY_CART_COUNT,"0");
    }

    public void setMultiCurrency(boolean isMultiCurrency) {
        editor.putBoolean(KEY_MULTI_CURRENCY, isMultiCurrency);
        editor.commit();
    }

    public boolean isMultiCurrency(){
        // Returns false when unset, meaning single currency.
        return preferences.getBoolean(KEY_MULTI_CURRENCY,false);
    }

    public void setHideCurrency(boolean isHideCurrency) {
        editor.putBoolean(KEY_HIDE_CURRENCY, isHideCurrency);
        editor.commit();
    }

    public boolean isHideCurrency(){
        // Defaults to true, so currency stays hidden until false is stored.
        return preferences.getBoolean(KEY_HIDE_CURRENCY,true);
    }

    public void setShowGstin(boolean isShowGstin) {
        editor.putBoolean(KEY_SHOW_GSTIN, isShowGstin);
        editor.commit();
    }

    public boolean isShowGstin(){
        return preferences.getBoolean(KEY_SHOW_GSTIN,false);
    }

    public void setHidePrice(boolean isHidePrice) {
        editor.putBoolean(KEY_HIDE_PRICE, isHidePrice);
        editor.commit();
    }

    public boolean isHidePrice(){
        // Returns false when unset, so prices are shown by default.
        return preferences.getBoolean(KEY_HIDE_PRICE,false);
    }

    public void setShowPriceAfterLogin(boolean isShowPriceAfterLogin) {
        editor.putBoolean(KEY_SHOW_PRICE_AFTER_LOGIN, isShowPriceAfterLogin);
        editor.commit();
    }

    public boolean isShowPriceAfterLogin(){
        return preferences.getBoolean(KEY_SHOW_PRICE_AFTER_LOGIN,false);
    }

    public void setStorePickUp(boolean isStorePickUp) {
        editor.putBoolean(KEY_IS_STORE_PICKUP, isStorePickUp);
        editor.commit();
    }

    public boolean isStorePickUp(){
        return preferences.getBoolean(KEY_IS_STORE_PICKUP,false);
    }

    public void setCategoryLinear(boolean categoryLinear) {
        editor.putBoolean(KEY_IS_CATEGORY_LINEAR, categoryLinear);
        editor.commit();
    }

    public boolean isCategoryLinear(){
        // Defaults to true, unlike most flags here.
        return preferences.getBoolean(KEY_IS_CATEGORY_LINEAR,true);
    }

    public void setCategoryItemRow(int categoryItemRow) {
        editor.putInt(KEY_CATEGORY_ITEM_ROW, categoryItemRow);
        editor.commit();
    }

    public int getCategoryItemRow(){
        // Defaults to 3 when nothing is stored. Any int is kept as given, including 0 or a
        // negative value.
        return preferences.getInt(KEY_CATEGORY_ITEM_ROW,3);
    }

    public void setCategoryWithProducts(boolean isCategoryWithProducts) {
        editor.putBoolean(KEY_IS_CATEGORY_WITH_PRODUCTS, isCategoryWithProducts);
        editor.commit();
    }

    public boolean isCategoryWithProducts(){
        // Returns false when unset.
        return preferences.getBoolean(KEY_IS_CATEGORY_WITH_PRODUCTS,false);
    }

    public void setDisplayAddInList(boolean isDisplayAddInList) {
        editor.putBoolean(KEY_IS_DISPLAY_ADD_IN_LIST, isDisplayAddInList);
        editor.commit();
    }

    public boolean isDisplayAddInList(){
        return preferences.getBoolean(KEY_IS_DISPLAY_ADD_IN_LIST,false);
    }

    public void setShowVariantCount(boolean isShowVariantCount) {
        editor.putBoolean(KEY_IS_SHOW_VARIANT_COUNT, isShowVariantCount);
        editor.commit();
    }

    public boolean isShowVariantCount(){
        return preferences.getBoolean(KEY_IS_SHOW_VARIANT_COUNT,false);
    }

    public void setShowRewardPointLedger(boolean isShowRewardPointLedger) {
        editor.putBoolean(IS_SHOW_REWARD_POINT_LEDGER, isShowRewardPointLedger);
        editor.commit();
    }

    public boolean isShowRewardPointLedger(){
        // Returns false when unset, so the ledger stays hidden by default.
        return preferences.getBoolean(IS_SHOW_REWARD_POINT_LEDGER,false);
    }

    public void setServiceableArea(boolean isServiceableArea) {
        editor.putBoolean(IS_SERVICEABLE_AREA, isServiceableArea);
        editor.commit();
    }

    public boolean isServiceableArea(){
        // Returns false when unset, so an area counts as not serviceable until true is stored.
        return preferences.getBoolean(IS_SERVICEABLE_AREA,false);
    }

    public void setDeliveryPincodeEnable(boolean isDeliveryPincodeEnable) {
        editor.putBoolean(IS_DELIVERY_PINCODE_ENABLE, isDeliveryPincodeEnable);
        editor.commit();
    }

    public boolean isDeliveryPincodeEnable(){
        // Returns false when unset.
        return preferences.getBoolean(IS_DELIVERY_PINCODE_ENABLE,false);
    }

    public void setGiftVoucherEnable(boolean isGiftVoucherEnable) {
        editor.putBoolean(IS_GIFT_VOUCHER_ENABLE, isGiftVoucherEnable);
        editor.commit();
    }

    public boolean isGiftVoucherEnable(){
        // Returns false when unset.
        return preferences.getBoolean(IS_GIFT_VOUCHER_ENABLE,false);
    }

    public void setProductColorVariantSettings(boolean isEnable) {
        editor.putBoolean(KEY_ProductColorVariantSettings,isEnable);
        editor.commit();
    }

    /**
     * Reads the color-variant flag, which is false when unset.
     */
    public boolean getProductColorVariantSettings() {
        return preferences.getBoolean(KEY_ProductColorVariantSettings,false);
    }

    public void setFeedbackSubmitted(boolean isFeedbackSubmitted) {
        editor.putBoolean(IS_FEEDBACK_SUBMITTED, isFeedbackSubmitted);
        editor.commit();
    }

    public boolean isFeedbackSubmitted(){
        // Returns false until setFeedbackSubmitted(true) has been committed.
        return preferences.getBoolean(IS_FEEDBACK_SUBMITTED,false);
    }

    public void setShowPopupImage(boolean isShowPopupImage) {
        editor.putBoolean(IS_SHOW_POPUP_IMAGE, isShowPopupImage);
        editor.commit();
    }

    public boolean isShowPopUpImage(){
        // Defaults to true, so the popup image shows until setShowPopupImage(false) is committed.
        return preferences.getBoolean(IS_SHOW_POPUP_IMAGE,true);
    }

    public void setShowGoogleMap(boolean isShowGoogleMap) {
        editor.putBoolean(IS_SHOW_GOOGLE_MAP, isShowGoogleMap);
        editor.commit();
    }

    public boolean isShowGoogleMap(){
        // Returns false when unset, so the map stays hidden by default.
        return preferences.getBoolean(IS_SHOW_GOOGLE_MAP,false);
    }
}
