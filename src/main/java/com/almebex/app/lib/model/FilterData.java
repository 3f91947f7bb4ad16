package com.almebex.app.lib.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Carries the filter groups of a product list to the filter screen and back as one Serializable
 * intent extra ("filterData"). The list is the caller's own, not a copy.
 */
public class FilterData implements Serializable {

    /**
     * Declared so that the serialized form does not rest on a computed version id.
     */
    private static final long serialVersionUID = 1L;

    private ArrayList<FilterGroup> filterGroupList;

    public FilterData(ArrayList<FilterGroup> filterGroupList) {
        this.filterGroupList = filterGroupList;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<FilterGroup> getFilterGroupList() {
        return filterGroupList;
    }

}
