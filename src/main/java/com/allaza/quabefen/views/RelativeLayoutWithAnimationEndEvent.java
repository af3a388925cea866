/*
 * A RelativeLayout that notifies one optional listener each time a View animation on it finishes,
 * passing itself to the listener.
 */
package com.allaza.quabefen.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * sets an event listener, that fires when animation is finished
 */
public class RelativeLayoutWithAnimationEndEvent extends RelativeLayout {
    private AnimationEndListener animationEndListener;

    public RelativeLayoutWithAnimationEndEvent(Context context) {
        super(context, null);
    }

    public RelativeLayoutWithAnimationEndEvent(Context context, AttributeSet attrs) {
        // Passes a default style attribute of 0.
        super(context, attrs, 0);
    }

    /**
     * Holds at most one listener; a new call replaces the old one, and null removes it.
     */
    public void setOnAnimationEndListener(AnimationEndListener listener) {
        animationEndListener = listener;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        if (animationEndListener != null) {
            animationEndListener.onAnimationEnd(this);
        }
    }

    public interface AnimationEndListener {
        void onAnimationEnd(View view);
    }
}
