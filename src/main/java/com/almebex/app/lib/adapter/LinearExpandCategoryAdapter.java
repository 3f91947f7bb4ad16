package com.almebex.app.lib.adapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The adapter type of SubCategoryLinearListActivity's list. This app has no linear sub-category
 * screen, so none is ever built: the class only gives that screen's field and its
 * notifyDataSetChanged call their type.
 */
public abstract class LinearExpandCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
}
