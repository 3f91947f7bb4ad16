/*
 * Fills OptionRadioAdapter rows for Payment items: the name goes in the title, an optional HTML
 * description goes in the WebView, and the item's images go in the nested horizontal strip through
 * an ImageAdapter.
 */
package com.almebex.app.lib.adapter;

import android.content.Context;
import android.view.View;

import com.almebex.app.lib.model.Payment;

import java.util.List;

public class PaymentAdapter extends OptionRadioAdapter<Payment> {
    Context context;
    public PaymentAdapter(Context context, List<Payment> items) {
        super(context, items);
        this.context = context;
    }

    public void onBindViewHolder(ViewHolder holder, final int position) {
        // super runs first so the radio check state is set before the content is filled.
        super.onBindViewHolder(holder, position);
        holder.txtTitle.setText(mItems.get(position).getName());

        // An empty description hides the WebView. Otherwise the text is wrapped in a body tag and
        // loaded with the app's asset folder as the base URL.
        if (mItems.get(position).getTitle2().isEmpty()) {
            holder.webView.setVisibility(View.GONE);
        } else {
            holder.webView.setVisibility(View.VISIBLE);
            holder.webView.loadDataWithBaseURL("file:///android_asset/", "<body>" + mItems.get(position).getTitle2() + "</body>", "text/html; charset=utf-8", "utf-8", "");
        }

        // Each bind creates a new ImageAdapter for this row's images. A row with no images hides
        // the strip.
        if(mItems.get(position).getImageList().size() > 0) {
            holder.recycler_view.setVisibility(View.VISIBLE);
            holder.recycler_view.setAdapter(new ImageAdapter(context, mItems.get(position).getImageList()));
        } else {
            holder.recycler_view.setVisibility(View.GONE);
        }

        // custom configuration
        holder.txtTitle.setTextSize(16);

    }

}
