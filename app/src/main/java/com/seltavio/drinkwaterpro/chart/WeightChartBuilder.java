/*
 * Builds a scrollable achartengine time chart of weight series. buildChart merges each
 * ChartConfig's series into one dataset and renderer and derives the y bounds from the non-empty
 * series. It sets a visible window of about a month starting at getRangeStart, while getChartRange
 * limits panning to the calendar's year.
 */
package com.seltavio.drinkwaterpro.chart;

import android.app.AlarmManager;
import android.content.Context;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.model.ChartConfig;
import com.seltavio.drinkwaterpro.util.Preferences;

import java.util.Calendar;
import java.util.List;

import org.achartengine.GraphicalView;

public class WeightChartBuilder extends ChartBase{
    public WeightChartBuilder(Context context) {
        super(context);
    }

    public GraphicalView buildChart(List<ChartConfig> chartConfigList, Calendar calendar) {
        org.achartengine.model.XYMultipleSeriesDataset data = new org.achartengine.model.XYMultipleSeriesDataset();
        org.achartengine.renderer.XYMultipleSeriesRenderer renderer = new org.achartengine.renderer.XYMultipleSeriesRenderer();
        // These starting values serve as sentinels. If no series passes the getItemCount() > 0 check, they
        // stay unchanged and the defaults below apply.
        Double max = Double.MIN_VALUE;
        Double min = Double.MAX_VALUE;
        // Each series and its renderer are added in the same order because achartengine pairs them
        // by index; empty series are still added but do not affect the bounds.
        for (ChartConfig config : chartConfigList) {
            if (config.getDataSeries().getItemCount() > 0
                    && max < config.getDataSeries().getMaxY()) {
                max = config.getDataSeries().getMaxY();
            }
            if (config.getDataSeries().getItemCount() > 0
                    && min > config.getDataSeries().getMinY()) {
                min = config.getDataSeries().getMinY();
            }
            data.addSeries(config.getDataSeries());
            renderer.addSeriesRenderer(config.getRenderer());
        }

        // One unit of padding on each side keeps the extreme points off the edges: maxima of 70.2
        // and 72.5 give a top of 73.5, and a minimum of 68.0 gives a bottom of 67.0. With no data
        // the axis runs from 0 to 100.
        if (max == Double.MIN_VALUE) {
            max = 100.0;
        } else {
            max += 1.0;
        }

        if (min == Double.MAX_VALUE) {
            min = 0.0;
        } else {
            min -= 1.0;
        }

        // The visible x-window runs in milliseconds from one day before start to 30 days after it
        // (3 * 10 day intervals).
        long start = getRangeStart(calendar).getTimeInMillis();

        Preferences preferences = Preferences.getInstance(context);
        String weightUnit = context.getString(preferences.getWeightUnit().equalsIgnoreCase("kg") ? R.string.kg : R.string.lbs);

        applyChartStyle(renderer, context.getString(R.string.weight_chart), context.getString(R.string.date), context.getString(R.string.unit) + " " + weightUnit,
                start - AlarmManager.INTERVAL_DAY, start + 3 * AlarmManager.INTERVAL_DAY * 10,
                min, max, context.getResources().getColor(R.color.chart_axes), context.getResources().getColor(R.color.chart_axes), true, 25, 15);

        double[] range = getChartRange(calendar, min, max);
        renderer.setPanLimits(range);

        renderer.setInScroll(true);
        // "dd" labels the time axis with the day of month.
        GraphicalView mChartView = org.achartengine.ChartFactory.getTimeChartView(context, data, renderer, "dd");
        return mChartView;
    }

    /**
     * Starts from today with hour and minute set to zero. For a calendar in an earlier year it
     * moves to 1 December of that year. When the calendar's month is December or January it moves
     * back by that calendar's day of month minus one, so a calendar on the 20th moves 19 days
     * back. Otherwise it goes to 18 days before today.
     */
    private Calendar getRangeStart(Calendar calendar) {
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.set(Calendar.HOUR_OF_DAY, 0);
        calendarStart.set(Calendar.MINUTE, 0);

        if (calendar.get(Calendar.YEAR) < calendarStart.get(Calendar.YEAR)) {
            calendarStart.set(Calendar.DAY_OF_MONTH, 1);
            calendarStart.set(Calendar.MONTH, Calendar.DECEMBER);
            calendarStart.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        } else if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER || calendar.get(Calendar.MONTH) == Calendar.JANUARY) {
            calendarStart.add(Calendar.DAY_OF_MONTH, 1 - calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            calendarStart.add(Calendar.DAY_OF_MONTH, -18);
        }
        return calendarStart;
    }

    /**
     * Returns pan limits in achartengine's order (x min, x max, y min, y max): from one day before
     * 1 January of the calendar's year to 364 days after that date, with y held to the padded
     * bounds.
     */
    private double[] getChartRange(Calendar calendar, Double min, Double max) {
        Calendar range = Calendar.getInstance();
        range.set(Calendar.MONTH, Calendar.JANUARY);
        range.set(Calendar.DAY_OF_MONTH, 1);
        range.set(Calendar.HOUR_OF_DAY, 0);
        range.set(Calendar.MINUTE, 0);

        if (calendar.get(Calendar.YEAR) != range.get(Calendar.YEAR)) {
            range.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        }

        long start = range.getTimeInMillis();
        return new double[]{
                start - AlarmManager.INTERVAL_DAY, start + AlarmManager.INTERVAL_DAY * 364,
                min, max};
    }
}
