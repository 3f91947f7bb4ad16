/*
 * Each page is inflated in instantiateItem, added to the container and returned as its own key
 * object. isViewFromObject matches that key by identity, and destroyItem removes it. The only link
 * back to the screen is the Apply tap, which casts the context to CheckoutPaymentActivity.
 */
package com.almebex.app.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.almebex.app.lib.R;
import com.almebex.app.lib.checkout.CheckoutPaymentActivity;
import com.almebex.app.lib.model.Coupon;

import java.util.ArrayList;

/**
 * The store's coupons as cards on the payment screen; Apply on a card applies its code through the
 * screen's own coupon request.
 */
public class CouponsPagerAdapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<Coupon> couponList;

    public CouponsPagerAdapter(Context context, ArrayList<Coupon> couponList) {
        this.mContext = context;
        this.couponList = couponList;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the page is added explicitly below; a PagerAdapter must
        // add its page itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_checkout_coupon, container, false);
        final Coupon coupon = couponList.get(position);

        TextView txtCouponTitle = view.findViewById(R.id.txtCouponTitle);
        TextView txtCouponCode = view.findViewById(R.id.txtCouponCode);
        TextView txtCouponDescription = view.findViewById(R.id.txtCouponDescription);
        TextView txtCouponExpiry = view.findViewById(R.id.txtCouponExpiry);
        Button btnApplyCoupon = view.findViewById(R.id.btnApplyCoupon);

        txtCouponTitle.setText(coupon.getCouponTitle());
        txtCouponCode.setText(coupon.getCouponCode());
        txtCouponDescription.setText(coupon.getShortDesc());
        // The expiry date is shown as given, after "Valid till ".
        txtCouponExpiry.setText("Valid till " + coupon.getExpiryDate());

        // The cast needs this adapter to live in a CheckoutPaymentActivity; the coupon code is
        // passed on unchanged.
        btnApplyCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckoutPaymentActivity) mContext).updateCoupon(coupon.getCouponCode());
            }
        });

        // The view is both added and returned; destroyItem later removes this same object.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return couponList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity is enough because the key object is the page view itself.
        return view == object;
    }
}
