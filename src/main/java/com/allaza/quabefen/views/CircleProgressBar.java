/*
 * A ProgressBar that draws a single filled pie wedge in place of the standard drawable. The wedge
 * starts at the top and sweeps counterclockwise over the part not yet completed, so it shrinks as
 * progress grows. The maximum is set to 100.
 */
package com.allaza.quabefen.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import quabefen.allaza.at.quabefen.R;

public class CircleProgressBar extends ProgressBar {

    private Paint mPaintProgress;
    private int mSweepAngle = 360, mStartAngle = 270;
    private RectF mRectF = null;

    public CircleProgressBar(Context context) {
        super(context);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaintProgress = new Paint();

        mPaintProgress.setAntiAlias(true);

        // With FILL style the arc is filled, so the stroke width and cap have no visible effect on
        // it.
        mPaintProgress.setStyle(Paint.Style.FILL);

        mPaintProgress.setStrokeWidth(4);

        mPaintProgress.setStrokeCap(Paint.Cap.ROUND);

        mPaintProgress.setColor(getContext().getResources().getColor(R.color.dim_grey_half_transparent));

        setMax(100);

    }

    @Override
    public void draw(Canvas canvas) {
        if (mRectF == null) {
            // The bounds are taken from the size at the first draw and reused on every later draw.
            mRectF = new RectF(0, 0, super.getWidth(), super.getHeight());
        }

        updateSweepAngle();

        // Passing true for useCenter closes the arc through the center, which gives a pie wedge.
        canvas.drawArc(mRectF, mStartAngle, mSweepAngle, true, mPaintProgress);
    }

    private void updateSweepAngle() {
        // For progress 25 out of 100, the percentage is 25 and 25 × 3.6 = 90, so the sweep is
        // −(360 − 90) = −270. That is 270 degrees counterclockwise from the top. At 0 percent the
        // whole circle is drawn; at 100 percent nothing is drawn.
        mSweepAngle = -(int) (360.0 - (getProgressPercentage() * 3.6));
    }

    private int getProgressPercentage() {
        // The long multiplication keeps progress × 100 from overflowing int, and a maximum of 0
        // yields 0 rather than dividing by zero.
        return getMax() == 0 ? 0 : (int) (getProgress() * 100L / getMax());

    }

}
