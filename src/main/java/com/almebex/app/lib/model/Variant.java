/*
 * Plain holder for one variant's id, name, four price texts and a main flag, with no checks or
 * derived values.
 */
package com.almebex.app.lib.model;

/**
 * One option value of a product, with its own prices; main marks the value shown by default.
 */
public class Variant {

    private String id;
    private String name;
    /**
     * Prices stay as text; nothing here computes netprice from price and discount.
     */
    private String price;
    private String discount;
    private String discountPercent;
    private String netprice;
    /**
     * Each Variant carries its own flag, so in one list several entries may be marked main, or
     * none. A caller picking the default should handle both cases.
     */
    private boolean main;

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

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

}
