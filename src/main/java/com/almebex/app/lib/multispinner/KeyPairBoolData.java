package com.almebex.app.lib.multispinner;

/**
 * One choice of a MultiSpinnerSearch: its id, the name shown, and whether it is selected.
 */
public class KeyPairBoolData {

    /**
     * MultiSpinnerSearch never reads the id; it matches items by their list position.
     */
    private long id;
    private String name;
    /**
     * MultiSpinnerSearch reads this flag when its dialog opens and rewrites it when OK is pressed.
     */
    private boolean selected;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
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
