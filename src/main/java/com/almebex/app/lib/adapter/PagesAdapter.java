/*
 * Binds each Masters entry to a row showing its name. A tap starts WebViewActivity with three
 * extras: the page name as title, the entry's id as pageSlug and the DrawerActivity's webUrl.
 * mContext has to be the DrawerActivity that holds the drawer and webUrl, since the click casts
 * it, so the adapter can only be used inside that activity.
 */
package com.almebex.app.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.activity.DrawerActivity;
import com.almebex.app.lib.activity.WebViewActivity;
import com.almebex.app.lib.model.Masters;

import java.util.ArrayList;

/**
 * Lists the store's pages in the drawer (name = page name, id = slug). A tap closes the drawer and
 * opens the page in WebViewActivity, at the drawer's webUrl + "pages/" + slug.
 */
public class PagesAdapter extends RecyclerView.Adapter<PagesAdapter.MyViewHolder> {

    private Context mContext;
    private ArrayList<Masters> pagesList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtPageName;

        public MyViewHolder(View view) {
            super(view);
            txtPageName = (TextView) view.findViewById(R.id.txtPageName);
        }
    }

    public PagesAdapter(Context mContext, ArrayList<Masters> pagesList) {
        this.mContext = mContext;
        this.pagesList = pagesList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_pages, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Masters page = pagesList.get(position);
        holder.txtPageName.setText(page.getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerActivity drawerActivity = (DrawerActivity) mContext;
                // The drawer is closed before the new screen starts, so it is shut when the user
                // comes back.
                drawerActivity.drawer.closeDrawers();

                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("title", page.getName());
                intent.putExtra("pageSlug", page.getId());
                // webUrl is read from the activity at click time, not when the adapter is built,
                // so a later change to it on the activity is picked up.
                intent.putExtra("webUrl", drawerActivity.webUrl);
                mContext.startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
            }
        });
    }

    @Override
    public int getItemCount() {
        return pagesList.size();
    }
}
