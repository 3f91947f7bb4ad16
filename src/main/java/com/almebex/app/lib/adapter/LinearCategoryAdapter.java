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
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Category;

import java.util.ArrayList;

/**
 * Lists categories by name, in the drawer (isDrawer) or on the categories screen. A tap opens the
 * category: its sub-categories when it has children (the app's grid or linear sub-category screen,
 * as the store's session says), otherwise its products. With productsOnly every tap opens the
 * products. Both hosts are DrawerActivity screens, whose session and drawer are used here.
 */
public class LinearCategoryAdapter extends RecyclerView.Adapter<LinearCategoryAdapter.MyViewHolder> {

    private Context mContext;
    private ArrayList<Category> categoryList;
    private boolean isDrawer, productsOnly;
    /**
     * The products screen to open; null means the app's own
     * <package>.activity.ProductListActivity.
     */
    private Class<?> productListActivity;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtCategoryName, txtHasChild;

        public MyViewHolder(View view) {
            super(view);
            txtCategoryName = (TextView) view.findViewById(R.id.txtCategoryName);
            txtHasChild = (TextView) view.findViewById(R.id.txtHasChild);
        }
    }

    public LinearCategoryAdapter(Context mContext, ArrayList<Category> categoryList, boolean isDrawer,
                                 boolean productsOnly, Class<?> productListActivity) {
        this.mContext = mContext;
        this.categoryList = categoryList;
        this.isDrawer = isDrawer;
        this.productsOnly = productsOnly;
        this.productListActivity = productListActivity;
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
        holder.txtHasChild.setVisibility(category.isHasChild() && !productsOnly ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerActivity drawerActivity = (DrawerActivity) mContext;
                if (isDrawer) {
                    drawerActivity.drawer.closeDrawers();
                }

                Intent intent = new Intent();
                if (category.isHasChild() && !productsOnly) {
                    intent.setClassName(mContext, subCategoryScreen(mContext, drawerActivity.session));
                } else if (productListActivity != null) {
                    intent.setClass(mContext, productListActivity);
                } else {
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
     * The app's sub-category screen (class name): the linear one when the store lists categories
     * linearly and the app has such a screen, otherwise the grid one.
     */
    public static String subCategoryScreen(Context context, SessionManager session) {
        String linear = context.getPackageName() + ".activity.SubCategoryLinearListActivity";
        if (session.isCategoryLinear()) {
            try {
                Class.forName(linear);
                return linear;
            } catch (ClassNotFoundException e) {
                // This app has no linear sub-category screen.
            }
        }
        return context.getPackageName() + ".activity.SubCategoryGridListActivity";
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }
}
