package com.almebex.app.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.model.Category;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows categories as image tiles with their names. Taps are handled by the screen that holds the
 * list (a RecyclerTouchListener), since each screen opens something else.
 */
public class GridCategoryAdapter extends RecyclerView.Adapter<GridCategoryAdapter.MyViewHolder> {

    private Context mContext;
    private ArrayList<Category> categoryList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgCategory;
        public TextView txtCategoryName;

        public MyViewHolder(View view) {
            super(view);
            imgCategory = (ImageView) view.findViewById(R.id.imgCategory);
            txtCategoryName = (TextView) view.findViewById(R.id.txtCategoryName);
        }
    }

    public GridCategoryAdapter(Context mContext, ArrayList<Category> categoryList) {
        this.mContext = mContext;
        this.categoryList = categoryList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_category_grid, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Category category = categoryList.get(position);
        holder.txtCategoryName.setText(category.getName());

        // Picasso rejects an empty path, so a category without an image keeps the placeholder.
        if (!category.getImgUrl().isEmpty()) {
            Picasso.get().load(category.getImgUrl()).into(holder.imgCategory);
        } else {
            // Cleared so a recycled tile does not keep another category's image.
            holder.imgCategory.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }
}
