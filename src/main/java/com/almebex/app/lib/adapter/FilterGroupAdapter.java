/*
 * Lists filter groups as a vertical menu with one highlighted group. Each row shows the group
 * name, followed by its selected count in parentheses unless the input type is "1". The row at
 * selectedPosition gets a white background and green text; the others get the window background
 * and secondary text colour. setSelectedPosition moves the highlight and redraws every row.
 */
package com.almebex.app.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.model.FilterGroup;

import java.util.List;

public class FilterGroupAdapter extends RecyclerView.Adapter<FilterGroupAdapter.MyViewHolder> {

    /**
     * Held by reference. Counts are read at bind time, so the owner must notify after they change.
     */
    private List<FilterGroup> filterGroupList;

    /**
     * Starts at 0, so the first group is highlighted.
     */
    int selectedPosition = 0;

    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView txtOption;

        public MyViewHolder(View view) {
            super(view);

            txtOption = view.findViewById(R.id.txtOption);

        }
    }

    public FilterGroupAdapter(List<FilterGroup> filterGroupList, Context mContext) {
        this.filterGroupList = filterGroupList;
        this.mContext = mContext;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_filter_group, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(itemView);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        FilterGroup filterGroup = filterGroupList.get(position);

        if (filterGroup.getInputType().equals("1")) {
            holder.txtOption.setText(filterGroup.getName());
        } else {
            // A group "Size" with count 2 reads "Size (2) ", trailing space included.
            holder.txtOption.setText(filterGroup.getName() + " (" + filterGroup.getSelectedCount() + ") ");
        }

        if (selectedPosition == position) {
            // Both branches set both colours, so a recycled row loses an old highlight.
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
            holder.txtOption.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
        } else {
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.windowBackground));
            holder.txtOption.setTextColor(mContext.getResources().getColor(R.color.textColorSecondary));
        }
    }

    @Override
    public int getItemCount() {
        return filterGroupList.size();
    }

    /**
     * The position is not range-checked; an index past the end highlights no row.
     */
    public void setSelectedPosition(int position) {

        this.selectedPosition = position;
        notifyDataSetChanged();
    }
}
