package com.almebex.app.lib.adapter;

import android.content.Context;
import android.view.View;

import com.almebex.app.lib.model.Address;

import java.util.List;

/**
 * Checkout address choices on the radio row layout: the name and address type as the title, the
 * address lines below it, no image strip. Row 0 starts selected, as the checkout screen's
 * addressPosition does.
 */
public class AddressRadioAdapter extends OptionRadioAdapter<Address> {

    public AddressRadioAdapter(Context context, List<Address> items) {
        super(context, items);
    }

    /**
     * The base class binds the row first; everything below then replaces its title, detail area
     * and image strip for an address.
     */
    public void onBindViewHolder(ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        Address address = mItems.get(position);

        holder.txtTitle.setText(address.getShipping_first_name() + " " + address.getShipping_last_name()
                + " (" + address.getAddressType() + ")");

        // The lines are joined with <br> because the WebView renders them as HTML, where plain
        // line breaks would collapse.
        String lines = address.getShipping_address() + "<br>"
                + address.getShipping_city_name() + ", " + address.getShipping_state_name() + " - " + address.getShipping_zip() + "<br>"
                + address.getShipping_country() + "<br>"
                + "Mobile: " + address.getShipping_phone();
        holder.webView.setVisibility(View.VISIBLE);
        holder.webView.loadDataWithBaseURL("file:///android_asset/", "<body>" + lines + "</body>", "text/html; charset=utf-8", "utf-8", "");

        // An address has no images, so the base row's image strip stays hidden.
        holder.recycler_view.setVisibility(View.GONE);

        holder.txtTitle.setTextSize(16);
    }

}
