/*
 * Supplies RecyclerView rows for a list of SimilarProductDetails. Each row is inflated from
 * similar_products_item, and the row count follows the list's size. The holder looks up the name
 * text, image and progress bar once, so binding does not search the view tree again.
 */
package com.almebex.app.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.model.SimilarProductDetails;

import java.util.List;

public class SimilarProductsAdapter extends RecyclerView.Adapter<SimilarProductsAdapter.MyViewHolder>{

    /**
     * Held as passed in, not copied, so later changes to the caller's list change what
     * getItemCount reports.
     */
    private List<SimilarProductDetails> mSimilarProductList;
    private Context mContext;

    public SimilarProductsAdapter(Context context, List<SimilarProductDetails> list) {

        this.mSimilarProductList = list;
        this.mContext = context;
    }


    /**
     * Caches the row's views once per inflated layout. RecyclerView reuses the holder as rows
     * scroll.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView mSimilarProductName;
        public ImageView mSimilarProductImg;
        public ProgressBar productImgProgressBar;

        public MyViewHolder(View view) {
            super(view);

            mSimilarProductName = (TextView) view.findViewById(R.id.similar_product_name_tv);
            mSimilarProductImg = (ImageView) view.findViewById(R.id.imgCategory);
            productImgProgressBar = (ProgressBar) view.findViewById(R.id.similarProductsProgressBar);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with the parent's layout params but not attached; RecyclerView
        // attaches it.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.similar_products_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        SimilarProductDetails productDetails = mSimilarProductList.get(position);

    }

    @Override
    public int getItemCount() {
        // Must not be null, since the size is read directly.
        return mSimilarProductList.size();
    }
}
