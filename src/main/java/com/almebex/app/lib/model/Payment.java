package com.almebex.app.lib.model;

import java.util.ArrayList;

/**
 * One payment mode offered at checkout. title2 is HTML and imageList holds icon URLs; both start
 * empty, not null, because the adapter reads them directly.
 */
public class Payment {

    private String id;
    /**
     * Has a setter only, so nothing outside this class can read it.
     */
    private String modeId;
    private String name;
    private String title2 = "";
    private ArrayList<String> imageList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setModeId(String modeId) {
        this.modeId = modeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle2() {
        return title2;
    }

    public void setTitle2(String title2) {
        this.title2 = title2;
    }

    public ArrayList<String> getImageList() {
        return imageList;
    }

    /**
     * Passing null replaces the empty default that readers of getImageList rely on.
     */
    public void setImageList(ArrayList<String> imageList) {
        this.imageList = imageList;
    }

}
