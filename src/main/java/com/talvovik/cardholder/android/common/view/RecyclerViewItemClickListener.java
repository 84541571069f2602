/*
 * Turns single taps on RecyclerView rows into callbacks with the row view and its adapter
 * position. Every touch event the RecyclerView offers for interception is passed to a
 * GestureDetector. When the detector reports a single tap over a row, the listener is called and
 * the touch is consumed.
 */
package com.talvovik.cardholder.android.common.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a single tap on a RecyclerView row with the row's view and adapter position.
 */
public class RecyclerViewItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener mListener;
    private final GestureDetector mGestureDetector;

    public RecyclerViewItemClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
        // onTouchEvent returns true only on the up event of a single tap, so drags and flings
        // never count as clicks.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // The detector has to see every event, including the down event, to recognise a tap.
        // Events outside any row, or with no listener set, are not passed to it.
        if (child != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
            int position = view.getChildAdapterPosition(child);
            // NO_POSITION comes back for a row that is being removed or whose layout is pending.
            // Such a tap is consumed but not reported.
            if (position != RecyclerView.NO_POSITION) {
                mListener.onItemClick(child, position);
            }
            // Intercepting makes the RecyclerView send a cancel to the row's child views, so their
            // own click listeners do not also fire on this tap.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
