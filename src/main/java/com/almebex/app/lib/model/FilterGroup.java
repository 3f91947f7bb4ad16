package com.almebex.app.lib.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One filter group of a product list (for example Brand or Colour) with its values. It travels
 * inside FilterData as an intent extra, so it and its values are Serializable. inputType "1" means
 * the group is shown by name only, without the selected count.
 */
public class FilterGroup implements Serializable {

    /**
     * Declared for the same reason as in FilterData, because groups are serialized inside it.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String key;
    /**
     * Stored as given and not recomputed from the values' selected flags.
     */
    private String selectedCount;
    private String inputType;
    /**
     * Stored as given. A null argument stays null and is not replaced by an empty list.
     */
    private ArrayList<FilterValue> filterValues;

    /**
     * isHexCode is not kept: nothing reads it.
     */
    public FilterGroup(String name, String key, String selectedCount, String inputType, boolean isHexCode, ArrayList<FilterValue> filterValues) {
        this.name = name;
        this.key = key;
        this.selectedCount = selectedCount;
        this.inputType = inputType;
        this.filterValues = filterValues;
    }

    public String getName() {
        return name;
    }

    /**
     * The request parameter name (the group's seo_url) under which the selected value ids are sent.
     */
    public String getKey() {
        return key;
    }

    public String getSelectedCount() {
        return selectedCount;
    }

    public String getInputType() {
        return inputType;
    }

    public ArrayList<FilterValue> getFilterValues() {
        return filterValues;
    }

}
