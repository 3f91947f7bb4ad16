/*
 * Plain holder of a coupon's texts: every field is a String stored and returned as given, with no
 * parsing or checks.
 */
package com.almebex.app.lib.model;

/**
 * One coupon offered at checkout, shown as a card of the coupons pager.
 */
public class Coupon {

    /**
     * The code is plain text; two Coupon objects are not compared by it, since equals is not
     * overridden.
     */
    private String couponCode;
    /**
     * Kept as raw text, so comparing it with the current date needs parsing by the caller.
     */
    private String expiryDate;
    private String couponTitle;
    private String shortDesc;
    private String termsCondition;

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getCouponTitle() {
        return couponTitle;
    }

    public void setCouponTitle(String couponTitle) {
        this.couponTitle = couponTitle;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public void setTermsCondition(String termsCondition) {
        this.termsCondition = termsCondition;
    }

}
