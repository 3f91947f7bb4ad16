/*
 * Fills OptionRadioAdapter rows for Shipping items: the first title goes in the title view, and an
 * optional HTML second title goes in the WebView. The nested image strip is never shown.
 */
package com.almebex.app.lib.adapter;

import android.content.Context;
import android.view.View;

import com.almebex.app.lib.model.Shipping;

import java.util.List;

public class ShippingAdapter extends OptionRadioAdapter<Shipping> {

    public ShippingAdapter(Context context, List<Shipping> items) {
        super(context, items);
    }

    public void onBindViewHolder(ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        holder.txtTitle.setText(mItems.get(position).getTitle1());

        // An empty second title hides the WebView. Otherwise the text is wrapped in a body tag and
        // loaded with the app's asset folder as the base URL.
        if (mItems.get(position).getTitle2().isEmpty()) {
            holder.webView.setVisibility(View.GONE);
        } else {
            holder.webView.setVisibility(View.VISIBLE);
            holder.webView.loadDataWithBaseURL("file:///android_asset/", "<body>" + mItems.get(position).getTitle2() + "</body>", "text/html; charset=utf-8", "utf-8", "");
        }

        // Hidden on every bind because shipping rows have no images.
        holder.recycler_view.setVisibility(View.GONE);

        // custom configuration
        holder.txtTitle.setTextSize(16);

    }

}
