package com.almebex.app.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.almebex.app.lib.R;
import com.almebex.app.lib.activity.ProductListActivity;
import com.almebex.app.lib.model.Masters;

import java.util.ArrayList;

/**
 * Rows of the product list's sort dialog, one radio per sort option. Picking one makes it the only
 * selected option, closes the dialog and reloads the list, whose request sends the selected
 * option's id as sort_by and its type as order.
 */
public class RadioAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Masters> sortList;

    public RadioAdapter(Context mContext, ArrayList<Masters> sortList) {
        this.mContext = mContext;
        this.sortList = sortList;
    }

    @Override
    public int getCount() {
        return sortList.size();
    }

    @Override
    public Object getItem(int position) {
        return sortList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Views are reused without a holder, so every field and the listener are set again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_sort_option, parent, false);
        }
        RadioButton radio = convertView.findViewById(R.id.radio);
        radio.setText(sortList.get(position).getName());
        // Set from the model on every call, so a reused row does not keep another option's check.
        radio.setChecked(sortList.get(position).isSelected());
        // A new listener on each call captures this row's position.
        radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every other option, so exactly one is selected after a pick.
                for (int i = 0; i < sortList.size(); i++) {
                    sortList.get(i).setSelected(i == position);
                }
                // The model changes before the reload, so getProductsList sends the newly picked
                // option.
                notifyDataSetChanged();
                // Relies on ProductListActivity's static dialog being the one that is showing.
                ProductListActivity.dialogPlus.dismiss();
                ProductListActivity.getProductsList();
            }
        });
        return convertView;
    }
}
