package com.almebex.app.lib.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps on a RecyclerView's rows into ClickListener calls: a single tap gives onClick and a
 * long press gives onLongClick, each with the row's view and adapter position.
 *
 * The context and the RecyclerView may both be null when the listener is built (ShortlistFragment
 * builds it in a field initialiser), so both are taken from the RecyclerView of the first touch
 * event instead.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;
    private ClickListener clickListener;
    private RecyclerView recyclerView;

    public RecyclerTouchListener(Context context, RecyclerView recyclerView, ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The long press reads the field recyclerView, which holds the view of the latest touch event.
     */
    private GestureDetector createGestureDetector(Context context) {
        return new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes onTouchEvent report the tap, which is what triggers onClick
                // in onInterceptTouchEvent.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    if (position != RecyclerView.NO_POSITION) {
                        clickListener.onLongClick(child, position);
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The view the events come from is the one the rows belong to.
        recyclerView = rv;
        // Built lazily on the first event, since the constructor's context is not used.
        if (gestureDetector == null) {
            gestureDetector = createGestureDetector(rv.getContext());
        }

        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector sees every event, even when the touch is over no child. Otherwise it would
        // miss a gesture's start.
        if (gestureDetector.onTouchEvent(e) && child != null) {
            int position = rv.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onClick(child, position);
            }
        }
        // The events still reach the rows' own views.
        return false;
    }

    /**
     * Never called, because onInterceptTouchEvent always returns false.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }
}
