package com.almebex.app.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that can wrap its content: it measures its pages and takes the height of the
 * tallest one (plus its vertical padding), where a plain ViewPager would fill its parent.
 */
public class WrapContentHeightViewPager extends ViewPager {

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact height from the parent is used as it is; the pages are measured only for
        // wrap_content or no limit.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            // The pages are measured at the pager's width less its horizontal padding.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            // Clamped at 0 so padding wider than the pager cannot give a negative size.
            int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(childWidth, 0), MeasureSpec.EXACTLY);

            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Unspecified height lets each page report the height its content needs.
                child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = child.getMeasuredHeight();
                if (h > height) {
                    height = h;
                }
            }

            height += getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                // Example: a tallest page of 300 with 16 padding top and bottom gives 332; under
                // an at-most limit of 320 it becomes 320.
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        // The second pass lays the pages out at the computed exact height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
