/*
 * Nested lists: each category row builds its own horizontal product list. Both tap handlers go
 * through appIntent, which resolves a screen class by name at run time, and then through
 * startActivity, which adds the slide transition. The store values passed in are only forwarded to
 * each GridProductAdapter.
 */
package com.almebex.app.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.helper.CustomItemClickListener;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Category;
import com.almebex.app.lib.model.Product;

import java.util.ArrayList;

/**
 * The home page's category-with-products layout: one row per category, its name over a
 * horizontal GridProductAdapter of its products. A tap on the name opens the category's product
 * list, a tap on a product its details; both screens are the app's own, found by name under its
 * package.
 */
public class CategoryProductAdapter extends RecyclerView.Adapter<CategoryProductAdapter.MyViewHolder> {

    private Context mContext;
    private ArrayList<Category> categoryList;
    private SessionManager session;
    private String mainUrl, domain, webUrl, storeId, token, customerId;

    /**
     * An inner class so that its constructor can use the adapter's mContext for the layout
     * manager. The manager and the scrolling setting are applied once per inflated row, not on
     * every bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtCategoryName;
        public RecyclerView productRecyclerView;

        public MyViewHolder(View view) {
            super(view);
            txtCategoryName = (TextView) view.findViewById(R.id.txtCategoryName);
            productRecyclerView = (RecyclerView) view.findViewById(R.id.productRecyclerView);
            productRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            // Turns off nested scrolling for the inner horizontal list, so its scrolls are not
            // passed on to the outer scrolling parent.
            productRecyclerView.setNestedScrollingEnabled(false);
        }
    }

    public CategoryProductAdapter(Context mContext, ArrayList<Category> categoryList, SessionManager session, String mainUrl,
                                  String domain, String webUrl, String storeId, String token, String customerId) {
        this.mContext = mContext;
        this.categoryList = categoryList;
        this.session = session;
        this.mainUrl = mainUrl;
        this.domain = domain;
        this.webUrl = webUrl;
        this.storeId = storeId;
        this.token = token;
        this.customerId = customerId;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_category_product, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Category category = categoryList.get(position);
        // The category's own list, shared with the product adapter and read again in the click
        // handler.
        final ArrayList<Product> productList = category.getProductsList();

        holder.txtCategoryName.setText(category.getName());
        holder.txtCategoryName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the screen class can't be found, the tap does nothing beyond the printed
                // stack trace.
                Intent intent = appIntent(".activity.ProductListActivity");
                if (intent != null) {
                    intent.putExtra("catId", category.getId());
                    intent.putExtra("catName", category.getName());
                    startActivity(intent);
                }
            }
        });

        // A new adapter is made on every bind, so a recycled row shows the products of the
        // category it is now bound to.
        holder.productRecyclerView.setAdapter(new GridProductAdapter(mContext, productList, session, mainUrl, domain, webUrl,
                storeId, token, customerId, new CustomItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Intent intent = appIntent(".activity.ProductDetailsActivity");
                if (intent != null) {
                    // position is the index within this category's products, not the outer row's
                    // position.
                    intent.putExtra("productId", productList.get(position).getId());
                    startActivity(intent);
                }
            }
        }, true));
    }

    /**
     * An intent for the app's screen of that name, or null (logged) when the app has none.
     */
    private Intent appIntent(String screen) {
        // The class name is the package name plus the suffix: for package com.example.shop and
        // ".activity.ProductListActivity" it loads com.example.shop.activity.ProductListActivity.
        try {
            return new Intent(mContext, Class.forName(mContext.getPackageName() + screen));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The cast requires mContext to be an Activity; the slide animation applies to the screen just
     * started.
     */
    private void startActivity(Intent intent) {
        mContext.startActivity(intent);
        ((Activity) mContext).overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }
}
