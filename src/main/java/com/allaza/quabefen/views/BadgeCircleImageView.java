/*
 * A circular image view that can show a small badge image over its lower right edge. setBadge puts
 * this view inside a new FrameLayout, which takes this view's old slot and layout params in the
 * parent, and stacks the badge on top. onSizeChanged caps the badge at a third of the view's width
 * and height and moves its center onto the image circle. The badge resource id is saved with the
 * view state, and on restore setBadge runs again with the badge visible.
 */
package com.allaza.quabefen.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class BadgeCircleImageView extends CircleImageView {
    private static final int BADGE_SIZE_PROPORTION = 3;
    private ImageView badge;
    /**
     * -1 means no badge has been set.
     */
    private int imageResId = -1;

    public BadgeCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        badge = new ImageView(this.getContext());

    }

    /**
     * The view must already be attached to a ViewGroup parent, because that parent is cast and
     * searched by index. A repeated call wraps the view again, so it ends up inside a new
     * FrameLayout nested in the container from the previous call. Before layout, the width and
     * height are 0, so the size cap set here stays 0 until onSizeChanged runs.
     */
    public void setBadge(int resId, int visibility) {
        imageResId = resId;
        View parent_badge = (View) (badge.getParent());
        // Detaches the badge from any earlier container, since a view can have only one parent.
        if (parent_badge != null)
            ((ViewGroup) parent_badge).removeView(badge);

        badge.setImageResource(resId);
        final ViewParent parent = this.getParent();
        final ViewGroup pparent = (ViewGroup) parent;
        this.setMaxBadgeSize(this.getWidth(), this.getHeight());
        badge.setAdjustViewBounds(true);
        badge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final FrameLayout container = new FrameLayout(this.getContext());
        final int idx = pparent.indexOfChild(this);
        final ViewGroup.LayoutParams params = this.getLayoutParams();
        // The view must leave its parent before it can be added to the container.
        pparent.removeView(this);
        container.addView(this);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        badge.setLayoutParams(lp);
        badge.setVisibility(visibility);
        container.addView(badge);
        // The container takes this view's place with its LayoutParams.
        pparent.addView(container, idx, params);
        pparent.invalidate();
    }

    public void showBadge() {
        badge.setVisibility(VISIBLE);
    }

    public void hideBadge() {
        badge.setVisibility(GONE);
    }

    private void alignBadge() {
        // angle in radians at which the badge center sits on the image circle
        final double angle = 0.75;
        // With width 300 and getX 0, the x position is 150 + 150 × cos 0.75 ≈ 259. The y position
        // uses the width as the radius too: 150 + 150 × sin 0.75 ≈ 252. With a badge size cap of
        // 100, the badge's top left corner is then placed at (209, 202), which centers it on that
        // point.
        final int x = (int) (this.getX() + this.getWidth() / 2 + (this.getWidth() / 2) * Math.cos(angle));
        final int y = (int) (this.getY() + this.getHeight() / 2 + (this.getWidth() / 2) * Math.sin(angle));
        badge.setX(x - badge.getMaxWidth() / 2);
        badge.setY(y - badge.getMaxHeight() / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setMaxBadgeSize(this.getWidth(), this.getHeight());
        alignBadge();
    }

    private void setMaxBadgeSize(int w, int h) {
        // Integer division: for a 300 by 300 view, the cap is 100 by 100.
        badge.setMaxWidth(w / BADGE_SIZE_PROPORTION);
        badge.setMaxHeight(h / BADGE_SIZE_PROPORTION);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // When no badge is set, the saved value stays at the SavedState default of -1.
        if (imageResId != -1) {
            ss.imageResId = imageResId;
        }
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        imageResId = ss.imageResId;
        if (imageResId != -1) {
            setBadge(imageResId, View.VISIBLE);
        }
    }

    public int getBadge() {
        return imageResId;
    }

    static class SavedState extends BaseSavedState {
        int imageResId = -1;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Reads the id after the superclass state, in the same order that writeToParcel writes
            // it.
            imageResId = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(imageResId);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
