/*
 * The constructor sets up a track paint and a progress paint of equal stroke width from resources.
 * setProgress stores the value and invalidates the view. onDraw then fits a centred square ring
 * and draws the full track, with the progress arc on top.
 */
package com.seltavio.drinkwaterpro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.seltavio.drinkwaterpro.R;

/**
 * A ring whose arc, clockwise from the top, shows a progress of 0..100.
 */
public class CircleProgress extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = getResources().getDimension(R.dimen.progress_ring_width);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(getResources().getColor(R.color.progress_track));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(getResources().getColor(R.color.progress_ring));
    }

    /**
     * Values above 100 draw a full ring.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = trackPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        // Insetting by half the stroke keeps the stroke inside the view. For example, a 200x160
        // view with stroke 10 gives size 160 and an oval from (25, 5) to (175, 155).
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        oval.set(left, top, left + size - 2 * half, top + size - 2 * half);
        canvas.drawOval(oval, trackPaint);
        // -90 degrees starts the arc at the top. Progress 40 sweeps 360*40/100 = 144 degrees, and
        // a negative value is not clamped, so it gives a negative sweep.
        canvas.drawArc(oval, -90, 360 * Math.min(progress, 100) / 100f, false, progressPaint);
    }
}
