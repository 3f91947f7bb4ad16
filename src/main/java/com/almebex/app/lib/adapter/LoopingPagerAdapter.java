package com.almebex.app.lib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Base of the pager adapters whose pages are built from a list: a subclass inflates a page in
 * inflateView and fills it in bindView. There is one page per item; the wrap from the last page
 * back to the first is done by LoopingViewPager's auto-scroll, so isInfinite is not kept.
 */
public abstract class LoopingPagerAdapter<T> extends PagerAdapter {

    protected Context context;
    protected ArrayList<T> itemList;

    public LoopingPagerAdapter(Context context, ArrayList<T> itemList, boolean isInfinite) {
        this.context = context;
        this.itemList = itemList;
    }

    /**
     * Inflates the page for the item at listPosition, without adding it to the container. Every
     * page is of one kind: viewType is always 0.
     */
    protected abstract View inflateView(int viewType, ViewGroup container, int listPosition);

    /**
     * Fills the page inflated by inflateView with the item at listPosition.
     */
    protected abstract void bindView(View convertView, int listPosition, int viewType);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // getCount equals the list size, so the pager position is the list index with no mapping.
        View convertView = inflateView(0, container, position);
        bindView(convertView, position, 0);
        // PagerAdapter requires instantiateItem to add the page itself; the returned view is the
        // key that destroyItem and isViewFromObject get back.
        container.addView(convertView);
        return convertView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view returned by instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because the key is the page view itself.
        return view == object;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }
}
