/*
 * Shows Masters options as a list of selectable chips, each showing the option's name. The style
 * comes from the isSelected flag on each Masters item, not from an index in the adapter. To change
 * the selection, a caller updates those flags in the shared list and has the rows rebound. The
 * selected style uses a filled rounded background with white text; other options use the
 * non-selected background with black text.
 */
package com.almebex.app.lib.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.Masters;

import java.util.List;

public class SingleVariantAdapter extends RecyclerView.Adapter<SingleVariantAdapter.MyViewHolder>{

    /**
     * Held by reference, so flag changes made by the caller show up on the next bind.
     */
    private List<Masters> valueList;
    private Context mContext;
    private SessionManager session;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout singleLayout;
        private TextView txtOptionName;

        public MyViewHolder(View view) {
            super(view);

            singleLayout = (RelativeLayout) view.findViewById(R.id.singleLayout);
            txtOptionName = view.findViewById(R.id.txtOptionName);
        }
    }

    public SingleVariantAdapter(Context context, List<Masters> valueList, SessionManager sessionManager) {

        this.valueList = valueList;
        this.mContext = context;
        this.session = sessionManager;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_single_variant, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // The row's look depends only on this item's own fields, so rows can be rebound in any
        // order.
        Masters attributes = valueList.get(position);

        holder.txtOptionName.setText(attributes.getName());

        // Both branches set the background and the text colour, so a recycled holder never keeps
        // the style of the row it showed before.
        if(attributes.isSelected()) {

            // Selected background only for the selected option
            Drawable gd = mContext.getResources().getDrawable(R.drawable.bg_rounded_variant_selected);
            holder.singleLayout.setBackground(gd);

            holder.txtOptionName.setTextColor(mContext.getResources().getColor(android.R.color.white));

        } else {

            // Non-selected background for the other options
            Drawable gd = mContext.getResources().getDrawable(R.drawable.bg_rounded_variant_non_selected);
            holder.singleLayout.setBackground(gd);

            holder.txtOptionName.setTextColor(mContext.getResources().getColor(android.R.color.black));
        }
    }

    @Override
    public int getItemCount() {
        return valueList.size();
    }

    /**
     * Converts dp to whole pixels using the display density. At density 2.0, 8 dp becomes 16.0 and
     * rounds to 16 px; at 1.5, 5 dp becomes 7.5 and rounds to 8.
     */
    private int dpToPx(int dp) {
        Resources r = mContext.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

}
