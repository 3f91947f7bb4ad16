/*
 * Groups swatch values under one attribute with a title and description. The list starts empty, so
 * a new attribute can be filled through getSwatchesList().add.
 */
package com.almebex.app.lib.model;

import java.util.ArrayList;

/**
 * One swatch attribute of a product (for example a fabric) with its values.
 */
public class SwatchesAttribute {

    private String id;
    private String title;
    private String description;
    /**
     * getSwatchesList returns this live list, while setSwatchesList swaps the reference, so after
     * passing null the getter returns null.
     */
    private ArrayList<Swatches> swatchesList = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<Swatches> getSwatchesList() {
        return swatchesList;
    }

    public void setSwatchesList(ArrayList<Swatches> swatchesList) {
        this.swatchesList = swatchesList;
    }

}
