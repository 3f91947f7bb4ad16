/*
 * Shows delivery slots as a single-choice radio list. mSelectedItem is the one checked row;
 * binding checks only that index, and a tap on a row or its radio moves the index and rebinds
 * every row. updateDeliverySlotData swaps in a new list and resets the choice to the first row,
 * and getItem lets the caller read the chosen slot.
 */
package com.almebex.app.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.model.DeliverySlot;

import java.util.ArrayList;
import java.util.List;

public class DeliveryTimeSlotAdapter extends RecyclerView.Adapter<DeliveryTimeSlotAdapter.ViewHolder> {

    private final Context mContext;

    /**
     * Replaced wholesale by updateDeliverySlotData and never copied. It must not be null, since
     * getItemCount calls size on it.
     */
    public List<DeliverySlot> mDeliverySlotItemsList = new ArrayList<>();

    /**
     * Starts at 0, so the first slot is preselected. With an empty list, no row is checked.
     */
    public int mSelectedItem = 0;

    public DeliveryTimeSlotAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public void onBindViewHolder(DeliveryTimeSlotAdapter.ViewHolder holder, int position) {

        // Set on every bind so a recycled row drops an old check. With mSelectedItem 2, only row 2
        // is checked.
        holder.deliverySlotRadio.setChecked(position == mSelectedItem);

        DeliverySlot deliverySlot = mDeliverySlotItemsList.get(position);
        if (deliverySlot != null) {
            // A slot from "10:00" to "12:00" reads "10:00 - 12:00".
            holder.deliverySlotTV.setText(deliverySlot.getStartTime() + " - " + deliverySlot.getEndTime());
        } else {
            // A null slot shows no time, not the one of the row's previous binding.
            holder.deliverySlotTV.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return mDeliverySlotItemsList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.delivery_slots_options, parent, false);
        return new ViewHolder(view);
    }

    public void updateDeliverySlotData(ArrayList<DeliverySlot> mDeliverySlotItemsList) {

        this.mDeliverySlotItemsList = mDeliverySlotItemsList;
        // Resets to 0 because the old index may not exist in the new list.
        this.mSelectedItem = 0;
        notifyDataSetChanged();
    }

    public void updateDeliverySlotSelectedPosition(int position) {

        // -1 is ignored and leaves the choice unchanged; other values are not range-checked.
        if (-1 != position) {
            this.mSelectedItem = position;
            notifyDataSetChanged();
        }
    }

    /**
     * The null test covers only a null list; a position outside the list still throws
     * IndexOutOfBoundsException.
     */
    public DeliverySlot getItem(int position) {
        return mDeliverySlotItemsList != null ? mDeliverySlotItemsList.get(position) : null;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        RadioButton deliverySlotRadio;
        TextView deliverySlotTV;

        ViewHolder(View itemView) {
            super(itemView);

            deliverySlotTV = (TextView) itemView.findViewById(R.id.delivery_slot_tv);
            deliverySlotRadio = (RadioButton) itemView.findViewById(R.id.delivery_option_radio);

            // One listener serves both the row and its radio, so tapping either selects the slot.
            View.OnClickListener deliveryClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // getAdapterPosition is -1 while the layout is updating; such a tap is
                    // ignored. Every row is then refreshed so the old check is cleared.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    mSelectedItem = getAdapterPosition();
                    notifyItemRangeChanged(0, mDeliverySlotItemsList.size());
                }
            };

            itemView.setOnClickListener(deliveryClickListener);
            deliverySlotRadio.setOnClickListener(deliveryClickListener);
        }
    }
}
