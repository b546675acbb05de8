// Stand-in for achartengine's BasicStroke: line cap, join, miter and dash pattern of a series line.
package org.achartengine.renderer;

import android.graphics.Paint;

/**
 * This stub lacks achartengine's ready-made SOLID, DASHED and DOTTED strokes.
 */
public class BasicStroke {
    private final Paint.Cap cap;
    private final Paint.Join join;
    private final float miter;
    private final float[] intervals;
    private final float phase;

    public BasicStroke(Paint.Cap cap, Paint.Join join, float miter, float[] intervals, float phase) {
        this.cap = cap;
        this.join = join;
        this.miter = miter;
        this.intervals = intervals;
        this.phase = phase;
    }

    public Paint.Cap getCap() {
        return cap;
    }

    public Paint.Join getJoin() {
        return join;
    }

    public float getMiter() {
        return miter;
    }

    public float[] getIntervals() {
        return intervals;
    }

    public float getPhase() {
        return phase;
    }
}
