/*
 * Stand-in for the Wear support library's CircledImageView (not served by any registry): a small
 * working replacement with the members this project calls. An ImageView drawn on a filled circle;
 * the circle uses a smaller radius while pressed, and the image can be sized to a fraction of the
 * circle's diameter.
 */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircledImageView extends ImageView {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float circleRadius;
    private float circleRadiusPressed;
    private float imageCirclePercentage;

    public CircledImageView(Context context) {
        this(context, null);
    }

    public CircledImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.DKGRAY);
    }

    /** The circle's radius in pixels; 0 (the default) fills the view. */
    public void setCircleRadius(float radius) {
        circleRadius = radius;
        invalidate();
    }

    /** The circle's radius in pixels while pressed; 0 (the default) keeps the normal radius. */
    public void setCircleRadiusPressed(float radius) {
        circleRadiusPressed = radius;
        invalidate();
    }

    /** Sizes the image to this fraction of the circle's diameter; 0 draws it as an ImageView. */
    public void setImageCirclePercentage(float percentage) {
        imageCirclePercentage = Math.max(0f, Math.min(1f, percentage));
        invalidate();
    }

    /** The radius of the circle as currently drawn. */
    float getCurrentRadius() {
        float radius = isPressed() && circleRadiusPressed > 0 ? circleRadiusPressed : circleRadius;
        float max = Math.min(getWidth(), getHeight()) / 2f;
        return radius > 0 ? Math.min(radius, max) : max;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getCurrentRadius();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);

        Drawable drawable = getDrawable();
        if (imageCirclePercentage <= 0 || drawable == null) {
            super.onDraw(canvas);
            return;
        }
        // Fit the image into a square of the chosen fraction of the diameter, keeping its aspect.
        float side = 2 * radius * imageCirclePercentage;
        int iw = drawable.getIntrinsicWidth();
        int ih = drawable.getIntrinsicHeight();
        float w = side;
        float h = side;
        if (iw > 0 && ih > 0) {
            float scale = Math.min(side / iw, side / ih);
            w = iw * scale;
            h = ih * scale;
        }
        Rect old = drawable.copyBounds();
        drawable.setBounds(Math.round(cx - w / 2), Math.round(cy - h / 2),
                Math.round(cx + w / 2), Math.round(cy + h / 2));
        drawable.draw(canvas);
        drawable.setBounds(old);
    }
}
