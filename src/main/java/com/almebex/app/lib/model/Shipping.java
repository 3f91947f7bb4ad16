package com.almebex.app.lib.model;

/**
 * One shipping option offered at checkout. title2 is HTML and starts empty, not null.
 */
public class Shipping {

    private String id;
    /**
     * Has a setter only, so nothing outside this class can read it.
     */
    private String optionId;
    private String title1;
    private String title2 = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public String getTitle1() {
        return title1;
    }

    public void setTitle1(String title1) {
        this.title1 = title1;
    }

    public String getTitle2() {
        return title2;
    }

    /**
     * Passing null replaces the empty default of title2.
     */
    public void setTitle2(String title2) {
        this.title2 = title2;
    }

}
