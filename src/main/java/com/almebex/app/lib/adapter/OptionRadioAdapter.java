/*
 * Abstract RecyclerView adapter for single-choice lists, where every row is inflated from
 * list_shipping_options with a radio button, a title, a WebView and a nested horizontal
 * RecyclerView. One index, mSelectedItem, holds the selection for all rows. Tapping a row or its
 * radio button stores that row's position and rebinds every row, so only that row stays checked.
 * Subclasses fill the row content in their own onBindViewHolder after calling super, which sets
 * the check state.
 */
package com.almebex.app.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;

import java.util.List;

public abstract class OptionRadioAdapter<T> extends RecyclerView.Adapter<OptionRadioAdapter<T>.ViewHolder> {

    /**
     * Index of the checked row. It starts at 0, so the first row is checked before any tap.
     */
    public int mSelectedItem = 0;
    /**
     * Subclasses read row data from this list by position, and getItemCount returns its size.
     */
    public List<T> mItems;
    private Context mContext;

    public OptionRadioAdapter(Context context, List<T> items) {
        this.mContext = context;
        this.mItems = items;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Checks the row at mSelectedItem and unchecks every other row; a recycled holder would
        // otherwise keep its old check state.
        holder.mRadio.setChecked(position == mSelectedItem);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public OptionRadioAdapter<T>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_shipping_options, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Inner, not static, so the click listener can write mSelectedItem and call the enclosing
     * adapter's notify methods.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle;
        public WebView webView;
        public RadioButton mRadio;
        public RecyclerView recycler_view;

        public ViewHolder(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            webView = itemView.findViewById(R.id.txtTitle2);
            mRadio = itemView.findViewById(R.id.radio);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If the holder is no longer bound, getAdapterPosition returns
                    // RecyclerView.NO_POSITION (-1), and after the rebind no row is checked.
                    mSelectedItem = getAdapterPosition();
                    // Every row is rebound, not just the tapped one, so the row that was checked
                    // before gets unchecked.
                    notifyItemRangeChanged(0, mItems.size());
                }
            };

            itemView.setOnClickListener(clickListener);
            mRadio.setOnClickListener(clickListener);

            recycler_view = itemView.findViewById(R.id.recycler_view);
            recycler_view.setHasFixedSize(true);

            // The nested list lays its items out in a single horizontal row inside each option.
            LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            recycler_view.setLayoutManager(horizontalLayoutManagaer);
            recycler_view.setItemAnimator(new DefaultItemAnimator());
        }

    }
}
