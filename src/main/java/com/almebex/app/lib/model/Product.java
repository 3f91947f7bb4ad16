/*
 * Holds one product line: text fields for names, images and prices, a set of selected-variant
 * fields, and a list of Variant objects. Every price, discount and quantity is a String, so any
 * arithmetic needs parsing by the caller. The accessors only store and return values. Nothing here
 * recomputes a net price from price and discount, or keeps the selected-variant fields in step
 * with variantList.
 */
package com.almebex.app.lib.model;

import java.util.ArrayList;

/**
 * One product row of a list, a wishlist or the cart. Prices stay the server's text; the variant list
 * starts empty.
 */
public class Product {

    private String id;
    private String name;
    private String imgUrl;
    /**
     * Price, discount, discountPercent and netprice are set one by one and never checked against
     * each other, so a caller showing a saving should not assume netprice equals price minus
     * discount.
     */
    private String price;
    private String discount;
    private String discountPercent;
    private String netprice;
    private String label;
    private String variantInfo;
    /**
     * The chosen variant is held as loose fields rather than as a reference into variantList.
     * Changing the selection means setting these fields again, because nothing updates them from
     * the list.
     */
    private String variantId;
    private String selectedVariantValue;
    private String variantName;
    /**
     * Defaults to false until setGiftCard(true) is called.
     */
    private boolean giftCard;
    /**
     * Starts empty rather than null, so a loop over a fresh instance's list runs zero times
     * instead of throwing.
     */
    private ArrayList<Variant> variantList = new ArrayList<>();
    private String orderProductId;
    /**
     * Kept as text. Integer.parseInt on it throws NumberFormatException for an empty or
     * non-numeric value, so callers must handle that before doing arithmetic.
     */
    private String quantity;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(String discountPercent) {
        this.discountPercent = discountPercent;
    }

    public String getNetprice() {
        return netprice;
    }

    public void setNetprice(String netprice) {
        this.netprice = netprice;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getVariantInfo() {
        return variantInfo;
    }

    public void setVariantInfo(String variantInfo) {
        this.variantInfo = variantInfo;
    }

    public String getVariantId() {
        return variantId;
    }

    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    public String getSelectedVariantValue() {
        return selectedVariantValue;
    }

    public void setSelectedVariantValue(String selectedVariantValue) {
        this.selectedVariantValue = selectedVariantValue;
    }

    public String getVariantName() {
        return variantName;
    }

    public void setVariantName(String variantName) {
        this.variantName = variantName;
    }

    public boolean isGiftCard() {
        return giftCard;
    }

    public void setGiftCard(boolean giftCard) {
        this.giftCard = giftCard;
    }

    public ArrayList<Variant> getVariantList() {
        return variantList;
    }

    /**
     * Replaces the list reference itself; passing null undoes the empty default.
     */
    public void setVariantList(ArrayList<Variant> variantList) {
        this.variantList = variantList;
    }

    public void setOrderProductId(String orderProductId) {
        this.orderProductId = orderProductId;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

}
