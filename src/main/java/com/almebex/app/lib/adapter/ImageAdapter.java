/*
 * Shows a list of image URLs as icons, one cell per string, each loaded into the cell's ImageView
 * by Picasso when the row is bound.
 */
package com.almebex.app.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The icons of one payment option, in the horizontal strip of its row.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    private Context mContext;
    /**
     * One URL per icon; the list's size is the item count.
     */
    private ArrayList<String> imageList;

    public ImageAdapter(Context context, ArrayList<String> imageList) {
        this.mContext = context;
        this.imageList = imageList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_payment_icon, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Picasso loads the URL asynchronously and, because it targets this ImageView, a recycled
        // cell drops its earlier request in favour of the new one.
        Picasso.get().load(imageList.get(position)).into(holder.imgIcon);
    }

    @Override
    public int getItemCount() {
        return imageList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgIcon;

        ViewHolder(View itemView) {
            super(itemView);
            imgIcon = itemView.findViewById(R.id.imgIcon);
        }
    }
}
