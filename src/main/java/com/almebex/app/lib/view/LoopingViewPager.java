package com.almebex.app.lib.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that can turn its pages by itself: after resumeAutoScroll() it moves to the next
 * page every interval (5000 ms unless setInterval is called), going from the last page back to the
 * first, as long as the adapter has more than one page. pauseAutoScroll() stops it.
 */
public class LoopingViewPager extends ViewPager {

    private static final int DEFAULT_INTERVAL = 5000;

    private int interval = DEFAULT_INTERVAL;
    private boolean isAutoScrollResumed = false;

    /**
     * Bound to the main looper, so the page change always runs on the UI thread, wherever
     * resumeAutoScroll() was called.
     */
    private final Handler autoScrollHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                // The last page wraps to the first: with 3 pages, item 2 gives 3, which is not
                // below the count, so it becomes 0.
                int nextItem = getCurrentItem() + 1;
                if (nextItem >= adapter.getCount()) {
                    nextItem = 0;
                }
                // Smooth scroll, so the change is animated rather than a jump.
                setCurrentItem(nextItem, true);
            }
            // Keeps running while resumed, so pages added later start turning too.
            scheduleNext();
        }
    };

    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the time between two automatic page changes, in milliseconds.
     */
    public void setInterval(int interval) {
        // A new interval restarts the current wait, so the next turn comes a full new interval
        // from now, not on the old timing.
        this.interval = interval;
        scheduleNext();
    }

    public void pauseAutoScroll() {
        isAutoScrollResumed = false;
        // Removing the pending callback stops the turn already waiting; the flag alone would only
        // stop the ones after it.
        autoScrollHandler.removeCallbacks(autoScrollRunnable);
    }

    public void resumeAutoScroll() {
        isAutoScrollResumed = true;
        scheduleNext();
    }

    /**
     * Restarts the wait for the next page change, if auto-scroll is on.
     */
    private void scheduleNext() {
        // Clearing first keeps at most one turn pending, however often this is called.
        autoScrollHandler.removeCallbacks(autoScrollRunnable);
        if (isAutoScrollResumed) {
            autoScrollHandler.postDelayed(autoScrollRunnable, interval);
        }
    }
}
