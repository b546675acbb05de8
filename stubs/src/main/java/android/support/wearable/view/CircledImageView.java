// Stands in for the Wear UI support library: an image drawn over a circle (app:circle_color) of a set radius.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircledImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float circleRadius;
    private float circleRadiusPressed;

    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute is declared by the app's resources (the stand-in has none), so it is found by name.
        int attr = context.getResources().getIdentifier("circle_color", "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
        paint.setColor(a.getColor(0, Color.WHITE));
        a.recycle();
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
        invalidate();
    }

    public void setCircleRadiusPressed(float radius) {
        circleRadiusPressed = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = isPressed() ? circleRadiusPressed : circleRadius;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        super.onDraw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
}
