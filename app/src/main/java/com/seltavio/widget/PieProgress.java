/*
 * Draws a two-colour ring with one shared Paint: first the unfinished arc, then the finished arc
 * over it, clockwise from the top, covering progress/max of a full turn. The same drawRing serves
 * onDraw and toBitmap, so both give the same ring for the same state. Colours and widths stay 0,
 * which draws nothing visible, until they are set.
 */
package com.seltavio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress ring: the finished part runs clockwise from the top, the rest of the ring is drawn
 * in the unfinished colour. Can also be drawn off-screen into a Bitmap, e.g. for home-screen
 * widgets.
 */
public class PieProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;
    private int finishedStrokeColor;
    private int unFinishedStrokeColor;
    private int finishedStrokeWidth;
    private int unFinishedStrokeWidth;

    public PieProgress(Context context) {
        this(context, null);
    }

    public PieProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped to 0..max at call time: with max 100, 150 is kept as 100 and −5 as 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedStrokeColor = color;
        invalidate();
    }

    public void setUnFinishedStrokeColor(int color) {
        unFinishedStrokeColor = color;
        invalidate();
    }

    public void setFinishedStrokeWidth(int width) {
        finishedStrokeWidth = width;
        invalidate();
    }

    public void setUnFinishedStrokeWidth(int width) {
        unFinishedStrokeWidth = width;
        invalidate();
    }

    /**
     * Degrees clockwise from the top that a progress value reaches on the ring.
     */
    public float progressToAngle(int value) {
        // Float division: 25 of 100 gives 90 degrees.
        return value * 360f / max;
    }

    public Bitmap toBitmap(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawRing(new Canvas(bitmap), size);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring fills the top-left square whose side is the view's smaller side.
        drawRing(canvas, Math.min(getWidth(), getHeight()));
    }

    private void drawRing(Canvas canvas, int size) {
        // Insetting by half the wider stroke keeps both strokes inside the square: size 100 with
        // widths 12 and 8 gives an oval from 6 to 94.
        float inset = Math.max(finishedStrokeWidth, unFinishedStrokeWidth) / 2f;
        oval.set(inset, inset, size - inset, size - inset);
        float sweep = progressToAngle(progress);

        paint.setColor(unFinishedStrokeColor);
        paint.setStrokeWidth(unFinishedStrokeWidth);
        // Canvas angle 0 points right, so −90 is the top. At 25%, this arc covers 270 degrees
        // starting at 0.
        canvas.drawArc(oval, -90 + sweep, 360 - sweep, false, paint);

        paint.setColor(finishedStrokeColor);
        paint.setStrokeWidth(finishedStrokeWidth);
        canvas.drawArc(oval, -90, sweep, false, paint);
    }
}
