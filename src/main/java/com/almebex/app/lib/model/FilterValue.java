package com.almebex.app.lib.model;

import java.io.Serializable;

/**
 * One value of a filter group; id is the value's seo_url, the text sent back when it is selected.
 */
public class FilterValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
