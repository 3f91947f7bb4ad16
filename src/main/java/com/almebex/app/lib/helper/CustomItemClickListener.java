package com.almebex.app.lib.helper;

import android.view.View;

/**
 * Row click callback that adapters hand the clicked view and its adapter position to.
 */
public interface CustomItemClickListener {
    /**
     * A single abstract method, so callers may pass a lambda.
     */
    void onItemClick(View v, int position);
}
