// Stand-in for the circle button library at.markushi.ui.CircleButton (not served by any
// registry): a round image button filled with the colour given to setColor, darker while pressed.
package at.markushi.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleButton extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.BLACK;

    public CircleButton(Context context) {
        this(context, null);
    }

    /**
     * A colour given in the layout is ignored here; the library reads it from its own attributes.
     */
    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (isPressed()) {
            hsv[2] *= 0.7f;
        }
        paint.setColor(Color.HSVToColor(Color.alpha(color), hsv));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
        super.onDraw(canvas);
    }
}
