package com.almebex.app.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.model.Category;

import java.util.ArrayList;

/**
 * Vertical list of a category's children. A row with children of its own expands to show them
 * under it; a row without children, and each child shown under an expanded row, opens the product
 * list class given by the app.
 */
public class LinearExpandCategoryAdapter extends RecyclerView.Adapter<LinearExpandCategoryAdapter.MyViewHolder> {

    private Context mContext;
    private ArrayList<Category> categoryList;
    private Class<?> productListActivity;
    private SparseBooleanArray expandedPositions = new SparseBooleanArray();

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtCategoryName, txtExpand;
        public LinearLayout layoutChildren;

        public MyViewHolder(View view) {
            super(view);
            txtCategoryName = view.findViewById(R.id.txtCategoryName);
            txtExpand = view.findViewById(R.id.txtExpand);
            layoutChildren = view.findViewById(R.id.layoutChildren);
        }
    }

    public LinearExpandCategoryAdapter(Context mContext, ArrayList<Category> categoryList, Class<?> productListActivity) {
        this.mContext = mContext;
        this.categoryList = categoryList;
        this.productListActivity = productListActivity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_expand_category, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final Category category = categoryList.get(position);
        holder.txtCategoryName.setText(category.getName());
        holder.layoutChildren.removeAllViews();

        if (category.getCategoryList().size() > 0) {
            final boolean expanded = expandedPositions.get(position);
            holder.txtExpand.setVisibility(View.VISIBLE);
            holder.txtExpand.setText(expanded ? "-" : "+");
            holder.layoutChildren.setVisibility(expanded ? View.VISIBLE : View.GONE);
            for (final Category child : category.getCategoryList()) {
                TextView txtChild = (TextView) LayoutInflater.from(mContext)
                        .inflate(R.layout.list_expand_category_child, holder.layoutChildren, false);
                txtChild.setText(child.getName());
                txtChild.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openProductList(child);
                    }
                });
                holder.layoutChildren.addView(txtChild);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    expandedPositions.put(pos, !expandedPositions.get(pos));
                    notifyItemChanged(pos);
                }
            });
        } else {
            holder.txtExpand.setVisibility(View.GONE);
            holder.layoutChildren.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProductList(category);
                }
            });
        }
    }

    private void openProductList(Category category) {
        Intent intent = new Intent(mContext, productListActivity);
        intent.putExtra("catId", category.getId());
        intent.putExtra("catName", category.getName());
        mContext.startActivity(intent);
        ((Activity) mContext).overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }
}
