package com.almebex.app.lib.multispinner;

import java.util.List;

/**
 * Told the whole list of a MultiSpinnerSearch, with the selected flags updated, when the user
 * confirms a choice.
 */
public interface SpinnerListener {
    /**
     * The list also holds unselected items, so read each item's flag rather than the list's size.
     */
    void onItemsSelected(List<KeyPairBoolData> items);
}
