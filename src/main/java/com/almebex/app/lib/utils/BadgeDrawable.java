package com.almebex.app.lib.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Count badge for a menu icon: a filled circle with the count in the top-right corner of the
 * layer it is set on. Nothing is drawn while the count is empty or "0".
 */
public class BadgeDrawable extends Drawable {

    private static final int BADGE_COLOR = Color.RED;
    private static final int TEXT_COLOR = Color.WHITE;
    private static final float TEXT_SIZE_SP = 11f;

    private Paint mBadgePaint;
    private Paint mTextPaint;
    private Rect mTxtRect = new Rect();

    private String mCount = "";
    private boolean mWillDraw = false;

    public BadgeDrawable(Context context) {
        // sp is converted with scaledDensity, so the text follows the user's font size setting.
        float mTextSize = TEXT_SIZE_SP * context.getResources().getDisplayMetrics().scaledDensity;

        mBadgePaint = new Paint();
        mBadgePaint.setColor(BADGE_COLOR);
        mBadgePaint.setAntiAlias(true);
        mBadgePaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint();
        mTextPaint.setColor(TEXT_COLOR);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mWillDraw) {
            return;
        }

        Rect bounds = getBounds();
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;

        // The circle sits in the top-right corner of the icon.
        float radius = ((Math.max(width, height) / 2)) / 2;
        // For 48x48 bounds the radius is 12, so the centre is 12 px in from the right and top
        // edges.
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;

        // A count of three digits or more gets a slightly larger circle.
        if (mCount.length() <= 2) {
            // The drawn radius is truncated to int: radius 12 gives 17 here and 18 for three or
            // more digits.
            canvas.drawCircle(centerX, centerY, (int) (radius + 5.5), mBadgePaint);
        } else {
            canvas.drawCircle(centerX, centerY, (int) (radius + 6.5), mBadgePaint);
        }

        // The text is centred vertically on the circle from its measured height.
        mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTxtRect);
        float textHeight = mTxtRect.bottom - mTxtRect.top;
        // The baseline sits half the measured text height below the centre. The height comes from
        // the actual string, so it changes with the digits shown.
        float textY = centerY + (textHeight / 2f);
        canvas.drawText(mCount, centerX, textY, mTextPaint);
    }

    /**
     * Sets the count to show; empty or "0" hides the badge.
     */
    public void setCount(String count) {
        // count must be non-null; isEmpty below would throw on null.
        mCount = count;

        // Only draw a badge if there are items to show.
        mWillDraw = !mCount.isEmpty() && !mCount.equals("0");
        // Asks the host view to redraw, so the badge appears or disappears at once.
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        // do nothing
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // do nothing
    }

    @Override
    public int getOpacity() {
        // Translucent because only the circle and text pixels are painted.
        return PixelFormat.TRANSLUCENT;
    }
}
