/*
 * Changes how touches reach the swipe-to-refresh behavior. ACTION_DOWN is consumed and never
 * passed to the superclass. The events that follow go to onInterceptTouchEvent until it returns
 * true; from then on they reach super.onTouchEvent.
 */
package com.allaza.quabefen.views;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * fix OnTouch event
 */
public class FixedSwipeRefreshLayout extends SwipeRefreshLayout {
    private boolean handleTouch = true;

    public FixedSwipeRefreshLayout(Context context) {
        super(context);
    }

    public FixedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event is reported as handled, except those forwarded to the superclass, which
        // report its result.
        boolean handled = true;
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:
                handleTouch = false;
                break;
            default:
                if (handleTouch) {
                    handled = super.onTouchEvent(ev);
                } else {
                    handleTouch = onInterceptTouchEvent(ev);

                    switch (MotionEventCompat.getActionMasked(ev)) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Ending a gesture that was never intercepted resets the flag, so each
                            // later event is forwarded until the next ACTION_DOWN.
                            handleTouch = true;
                            break;
                    }
                }
                break;
        }
        return handled;
    }
}
