// Stand-in for achartengine's GraphicalView: a plain View drawing a time chart; a horizontal drag pans it.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Draws the chart from the renderer's fields. onDraw sets the plot box from the margins (top,
 * left, bottom, right), less room for the x labels, then paints the background, labels and axes,
 * and each series paired with its renderer by index, clipped to the box; toX and toY map data
 * linearly to pixels over the axis ranges. Unlike achartengine, this stub draws no legend or chart
 * title, has no zoom, and places labels its own way. X labels fall on local midnights every 1, 2,
 * 3, 5, 7, 10 or 14 days, taking the first step that gives about getXLabels() of them (30 days
 * with 10 labels gives every 3 days); failing that, they fall on the 1st every few months. Y
 * labels use a step of 1, 2, 2.5 or 5 times a power of ten (0 to 100 with 5 labels gives 20). A
 * horizontal drag shifts the x range by the dragged fraction of the plot width, clamped to the pan
 * limits, then redraws and calls every pan listener.
 */
public class GraphicalView extends View {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final int[] DAY_STEPS = {1, 2, 3, 5, 7, 10, 14};
    private static final int[] MONTH_STEPS = {1, 2, 3, 6, 12};

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final String format;
    private final List<PanListener> panListeners = new ArrayList<PanListener>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float left, top, right, bottom;
    private float lastTouchX;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.format = format;
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    public void removePanListener(PanListener listener) {
        panListeners.remove(listener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        XYMultipleSeriesRenderer r = renderer;
        int[] m = r.getMargins();
        float textSize = r.getLabelsTextSize();
        left = m[1];
        top = m[0];
        right = getWidth() - m[3];
        bottom = getHeight() - m[2] - textSize - r.getXLabelsPadding();
        if (right <= left || bottom <= top) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(r.getMarginsColor());
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        if (r.isApplyBackgroundColor()) {
            paint.setColor(r.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        paint.setTextSize(textSize);
        paint.setStrokeWidth(1);
        drawXLabels(canvas, r);
        drawYLabels(canvas, r);
        if (r.isShowAxes()) {
            paint.setColor(r.getAxesColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);
        }
        canvas.save();
        canvas.clipRect(left, top - r.getPointSize(), right + r.getPointSize(), bottom + r.getPointSize());
        int n = Math.min(dataset.getSeriesCount(), r.getSeriesRendererCount());
        for (int i = 0; i < n; i++) {
            drawSeries(canvas, dataset.getSeriesAt(i), r.getSeriesRendererAt(i), r.getPointSize());
        }
        canvas.restore();
    }

    private float toX(double x) {
        return (float) (left + (x - renderer.getXAxisMin()) * (right - left) / (renderer.getXAxisMax() - renderer.getXAxisMin()));
    }

    private float toY(double y) {
        return (float) (bottom - (y - renderer.getYAxisMin()) * (bottom - top) / (renderer.getYAxisMax() - renderer.getYAxisMin()));
    }

    // Labels at local midnights every few days, or on the 1st every few months, about getXLabels() of them.
    private void drawXLabels(Canvas canvas, XYMultipleSeriesRenderer r) {
        double min = r.getXAxisMin(), max = r.getXAxisMax();
        int count = Math.max(1, r.getXLabels());
        double days = (max - min) / DAY;
        int field = Calendar.DAY_OF_MONTH, step = 0;
        for (int s : DAY_STEPS) {
            if (days / s <= count) {
                step = s;
                break;
            }
        }
        if (step == 0) {
            field = Calendar.MONTH;
            step = MONTH_STEPS[MONTH_STEPS.length - 1];
            for (int s : MONTH_STEPS) {
                if (days / 30.4 / s <= count) {
                    step = s;
                    break;
                }
            }
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis((long) min);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (field == Calendar.MONTH) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        while (c.getTimeInMillis() < min) {
            c.add(field, 1);
        }
        SimpleDateFormat f = new SimpleDateFormat(format, r.getLocale());
        paint.setTextAlign(r.getXLabelsAlign());
        for (; c.getTimeInMillis() <= max; c.add(field, step)) {
            float x = toX(c.getTimeInMillis());
            if (r.isShowGridX()) {
                paint.setColor(r.getGridColor());
                canvas.drawLine(x, top, x, bottom, paint);
            }
            if (r.isShowTickMarks()) {
                paint.setColor(r.getAxesColor());
                canvas.drawLine(x, bottom, x, bottom + 4, paint);
            }
            paint.setColor(r.getXLabelsColor());
            canvas.drawText(f.format(new Date(c.getTimeInMillis())), x,
                    bottom + r.getXLabelsPadding() + paint.getTextSize(), paint);
        }
    }

    // Labels on a 1/2/2.5/5 x 10^n step, about getYLabels() of them.
    private void drawYLabels(Canvas canvas, XYMultipleSeriesRenderer r) {
        double min = r.getYAxisMin(), max = r.getYAxisMax();
        double raw = (max - min) / Math.max(1, r.getYLabels());
        if (!(raw > 0)) {
            return;
        }
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = 10 * mag;
        for (double s : new double[]{1, 2, 2.5, 5}) {
            if (s * mag >= raw) {
                step = s * mag;
                break;
            }
        }
        paint.setTextAlign(r.getYLabelsAlign());
        for (double v = Math.ceil(min / step) * step; v <= max + step / 1000; v += step) {
            float y = toY(v);
            if (r.isShowGridY()) {
                paint.setColor(r.getGridColor());
                canvas.drawLine(left, y, right, y, paint);
            }
            if (r.isShowTickMarks()) {
                paint.setColor(r.getAxesColor());
                canvas.drawLine(left - 4, y, left, y, paint);
            }
            double rounded = Math.round(v * 10) / 10.0;
            String text = rounded == Math.rint(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
            paint.setColor(r.getYLabelsColor(0));
            canvas.drawText(text, left - r.getYLabelsPadding(), y + paint.getTextSize() / 3, paint);
        }
    }

    private void drawSeries(Canvas canvas, TimeSeries s, XYSeriesRenderer sr, float pointSize) {
        int n = s.getItemCount();
        paint.setColor(sr.getColor());
        if (n > 1) {
            Path path = new Path();
            for (int i = 0; i < n; i++) {
                if (i == 0) {
                    path.moveTo(toX(s.getX(i)), toY(s.getY(i)));
                } else {
                    path.lineTo(toX(s.getX(i)), toY(s.getY(i)));
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(sr.getLineWidth());
            BasicStroke stroke = sr.getStroke();
            if (stroke != null) {
                paint.setStrokeCap(stroke.getCap());
                paint.setStrokeJoin(stroke.getJoin());
                paint.setStrokeMiter(stroke.getMiter());
                if (stroke.getIntervals() != null) {
                    paint.setPathEffect(new DashPathEffect(stroke.getIntervals(), stroke.getPhase()));
                }
            }
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeJoin(Paint.Join.MITER);
        }
        if (sr.getPointStyle() == null) {
            return;
        }
        paint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(sr.getPointStrokeWidth());
        for (int i = 0; i < n; i++) {
            float x = toX(s.getX(i)), y = toY(s.getY(i));
            if (sr.getPointStyle() == PointStyle.CIRCLE) {
                canvas.drawCircle(x, y, pointSize, paint);
            } else {
                Path d = new Path();
                d.moveTo(x, y - pointSize);
                d.lineTo(x + pointSize, y);
                d.lineTo(x, y + pointSize);
                d.lineTo(x - pointSize, y);
                d.close();
                canvas.drawPath(d, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!renderer.isPanXEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastTouchX;
                lastTouchX = event.getX();
                if (dx != 0 && right > left) {
                    pan(-dx * (renderer.getXAxisMax() - renderer.getXAxisMin()) / (right - left));
                }
                return true;
            default:
                return true;
        }
    }

    // Moves the x window by delta, kept inside the pan limits, then tells the listeners.
    private void pan(double delta) {
        double min = renderer.getXAxisMin() + delta, max = renderer.getXAxisMax() + delta;
        double[] limits = renderer.getPanLimits();
        if (limits != null) {
            if (max > limits[1]) {
                min -= max - limits[1];
                max = limits[1];
            }
            if (min < limits[0]) {
                max += limits[0] - min;
                min = limits[0];
            }
        }
        renderer.setXAxisMin(min);
        renderer.setXAxisMax(max);
        invalidate();
        for (PanListener listener : new ArrayList<PanListener>(panListeners)) {
            listener.panApplied();
        }
    }
}
