/*
 * Animates a view's width by rewriting its layout width on each frame and requesting a new layout;
 * the start width is read once, when the animation is built.
 */
package com.allaza.quabefen.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the width of a view from its current width to the given one.
 */
public class ResizeWidthAnimation extends Animation {
    private final View view;
    private final int startWidth;
    private final int width;

    public ResizeWidthAnimation(View view, int width) {
        this.view = view;
        this.width = width;
        // Read at construction, so an unmeasured view yields zero here.
        startWidth = view.getWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend, e.g. start 100, target 300, time 0.5 gives 200.
        view.getLayoutParams().width = startWidth + (int) ((width - startWidth) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
