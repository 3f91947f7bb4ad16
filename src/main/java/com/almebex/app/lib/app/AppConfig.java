/*
 * Holds relative JSON endpoint paths as string constants, grouped by their first segment:
 * customers, stores, products, checkout and payment. No code runs here.
 */
package com.almebex.app.lib.app;

/**
 * Paths of the store's web endpoints, each appended to the store's web URL.
 */
public class AppConfig {

    /**
     * Each path has no leading slash, so the web URL it is appended to must end with one.
     */
    public static final String REGISTER_URL = "customers/app_register.json";
    public static final String UPDATE_CURRENCY = "stores/update_currency.json";
    public static final String RELATED_PRODUCT = "products/related_products.json";
    public static final String ADDONURL = "products/addons.json";
    public static final String CHECK_DELIVERY_COD = "products/check_delivery_cod.json";
    /**
     * The checkout paths cover the steps before payment: pincode, delivery address, payment
     * options, coupons, points, gifts and applying the chosen payment.
     */
    public static final String PINCODE_CHECK = "checkout/pincode_check.json";
    public static final String CHECKOUT_UPDATE_DATA = "checkout/update_data.json";
    public static final String DELIVERY_ADDRESS = "checkout/delivery_address.json";
    public static final String PAYMENT_OPTIONS = "checkout/payment_options.json";
    public static final String COUPON_CHECK = "checkout/coupon_check.json";
    public static final String REMOVE_COUPON = "checkout/remove_coupon.json";
    public static final String REDEEM_POINTS = "checkout/redeem_points.json";
    public static final String DELETE_POINTS = "checkout/delete_points.json";
    public static final String APPLY_GIFT = "checkout/apply_gift.json";
    public static final String REMOVE_GIFT = "checkout/remove_gift.json";
    public static final String APPLY_PAYMENT = "checkout/apply_payment.json";
    public static final String COD = "payment/cod.json";
    public static final String BANK_TRANSFER = "payment/bank_transfer.json";
}
