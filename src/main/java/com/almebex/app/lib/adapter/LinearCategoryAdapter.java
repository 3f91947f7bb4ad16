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
import com.almebex.app.lib.activity.DrawerActivity;
import com.almebex.app.lib.model.Category;

import java.util.ArrayList;

/**
 * Lists categories by name, in the drawer (isDrawer) or on the categories screen. A tap opens the
 * category: its sub-categories when it has children (the app's sub-category grid screen), otherwise
 * its products (the app's ProductListActivity). In the drawer, the tap first closes the drawer of
 * its DrawerActivity.
 */
public class LinearCategoryAdapter extends RecyclerView.Adapter<LinearCategoryAdapter.MyViewHolder> {

    private Context mContext;
    private ArrayList<Category> categoryList;
    private boolean isDrawer;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtCategoryName, txtHasChild;

        public MyViewHolder(View view) {
            super(view);
            txtCategoryName = (TextView) view.findViewById(R.id.txtCategoryName);
            txtHasChild = (TextView) view.findViewById(R.id.txtHasChild);
        }
    }

    /**
     * Every caller passes false for productsOnly and null for productListActivity, so neither is
     * kept.
     */
    public LinearCategoryAdapter(Context mContext, ArrayList<Category> categoryList, boolean isDrawer,
                                 boolean productsOnly, Class<?> productListActivity) {
        // mContext must be an Activity, and a DrawerActivity when isDrawer is true; both casts
        // happen on tap.
        this.mContext = mContext;
        this.categoryList = categoryList;
        this.isDrawer = isDrawer;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_category_linear, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Category category = categoryList.get(position);
        holder.txtCategoryName.setText(category.getName());
        // The isHasChild flag, not the child list, drives both the marker and the tap target, so
        // the two always agree.
        holder.txtHasChild.setVisibility(category.isHasChild() ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is closed before the next screen starts, so it is shut when the user
                // comes back.
                if (isDrawer) {
                    ((DrawerActivity) mContext).drawer.closeDrawers();
                }

                // Targets are named as strings in the app's package, so this library can open
                // screens it does not define.
                Intent intent = new Intent();
                if (category.isHasChild()) {
                    // The same name is built by subCategoryScreen, so all callers open one screen.
                    intent.setClassName(mContext, subCategoryScreen(mContext));
                } else {
                    // For example, package "com.example.shop" gives
                    // "com.example.shop.activity.ProductListActivity".
                    intent.setClassName(mContext, mContext.getPackageName() + ".activity.ProductListActivity");
                }
                intent.putExtra("catId", category.getId());
                intent.putExtra("catName", category.getName());
                mContext.startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });
    }

    /**
     * The app's sub-category screen (class name). The app has only the grid one, so the store's
     * linear-categories setting changes nothing.
     */
    public static String subCategoryScreen(Context context) {
        // The app must declare this class under its package's activity subpackage; otherwise
        // startActivity throws ActivityNotFoundException.
        return context.getPackageName() + ".activity.SubCategoryGridListActivity";
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }
}
