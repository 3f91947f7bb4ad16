/*
 * Binds each Category of the given list to a grid cell, showing its name and, when its child list
 * is non-empty, the child count. The click listener built at bind time captures that category and
 * the hasChildren flag. It then starts either mContext's own class or productListActivity, with
 * the category's id and name as extras. mContext must be an Activity, since the click casts it to
 * one to set the slide transition.
 */
package com.almebex.app.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.model.Category;

import java.util.ArrayList;

/**
 * Grid of a category's children. A cell with children of its own opens them on the same kind of
 * screen as the one showing the grid; a cell without children opens the product list class given
 * by the app.
 */
public class GridExpandCategoryAdapter extends RecyclerView.Adapter<GridExpandCategoryAdapter.MyViewHolder> {

    private Context mContext;
    private ArrayList<Category> categoryList;
    /**
     * Screen opened for categories with no children; it is used only by the click in
     * onBindViewHolder.
     */
    private Class<?> productListActivity;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtCategoryName, txtChildCount;

        public MyViewHolder(View view) {
            super(view);
            txtCategoryName = view.findViewById(R.id.txtCategoryName);
            txtChildCount = view.findViewById(R.id.txtChildCount);
        }
    }

    public GridExpandCategoryAdapter(Context mContext, ArrayList<Category> categoryList, Class<?> productListActivity) {
        this.mContext = mContext;
        this.categoryList = categoryList;
        this.productListActivity = productListActivity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_grid_expand_category, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Category category = categoryList.get(position);
        // Decided once per bind from the child list's size; a category with an empty list counts
        // as a leaf, and its cell opens productListActivity.
        final boolean hasChildren = category.getCategoryList().size() > 0;
        holder.txtCategoryName.setText(category.getName());
        if (hasChildren) {
            // A category with 3 children shows "3 more". The GONE branch matters because a
            // recycled cell may still show the count of an earlier parent.
            holder.txtChildCount.setText(category.getCategoryList().size() + " more");
            holder.txtChildCount.setVisibility(View.VISIBLE);
        } else {
            holder.txtChildCount.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A parent reopens this screen's own class on its id, which loads its children.
                Intent intent = new Intent(mContext, hasChildren ? mContext.getClass() : productListActivity);
                intent.putExtra("catId", category.getId());
                intent.putExtra("catName", category.getName());
                // The transition is overridden right after startActivity so that it applies to
                // this launch.
                mContext.startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }
}
