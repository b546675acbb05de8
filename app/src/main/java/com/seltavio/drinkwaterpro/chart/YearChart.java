/*
 * Builds a scrollable year chart. The ChartConfig series and renderers are merged into one dataset
 * and one renderer, and a y maximum is chosen by the "ChartMode" preference. The x range runs from
 * the 25th of startTime's month one year earlier to the 15th of startTime's month, as computed by
 * getStartCalendar and getEndCalendar. getAxisRange reuses those two helpers, so the pan limits
 * match the axes. X labels use the "MMM" month pattern.
 */
package com.seltavio.drinkwaterpro.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.model.ChartConfig;
import com.seltavio.drinkwaterpro.util.DensityUtil;
import com.seltavio.drinkwaterpro.util.Preferences;

import java.util.Calendar;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class YearChart extends ChartBase  {
	public YearChart(Context context) {
		super(context);
	}

	public GraphicalView buildChart(List<ChartConfig> config, Calendar startTime, String unit) {
		XYMultipleSeriesDataset xEvents = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer mEvent = new XYMultipleSeriesRenderer();
		for (ChartConfig c : config) {
			xEvents.addSeries(c.getDataSeries());
			mEvent.addSeriesRenderer(c.getRenderer());
		}

		Double max = 0.0;
		if(Preferences.getInstance(context).getBoolean("ChartMode", false)) {
			max = computeMaxWithUnit(config, unit);
		} else
			max = computeMaxValue(config);

		// Both ends are computed on new Calendar copies made from startTime's instant, so the
		// caller's Calendar is left unchanged.
		long start = getStartCalendar(startTime).getTimeInMillis();
		long end = getEndCalendar(startTime).getTimeInMillis();

		String unitName;
		if (unit.equalsIgnoreCase("ml"))
			unitName = context.getString(R.string.ml);
		else
			unitName = context.getString(R.string.oz);
		// Unlike the week and month charts, x starts exactly at the computed start with no 12-hour
		// lead; y still opens at -max/20.
		applyChartStyle(mEvent, context.getString(R.string.water_chart), context.getString(R.string.date),
				String.format(context.getString(R.string.finish), unitName),
				start,
				end,
				-max / 20,
				max,
				context.getResources().getColor(R.color.chart_grid),
				context.getResources().getColor(R.color.chart_axes),
				true,
				10,
				8);

		mEvent.setPanLimits(getAxisRange(startTime, max));

		return ChartFactory.getTimeChartView(context, xEvents, mEvent, "MMM");
	}

	/**
	 * Moves a copy of startTime to the 15th of the same month at hour 0, minute 0; seconds and
	 * milliseconds stay as they were in startTime.
	 */
	private Calendar getEndCalendar(Calendar startTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startTime.getTime());
		calendar.set(Calendar.DATE, 15);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		return calendar;
	}

	/**
	 * Goes one year back and onto the 25th, so the range from here to getEndCalendar's 15th is one
	 * year less ten days.
	 */
	private Calendar getStartCalendar(Calendar current) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(current.getTime());
		calendar.add(Calendar.YEAR, -1);
		calendar.set(Calendar.DATE, 25);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		return calendar;
	}

	private double[] getAxisRange(Calendar calendar, Double max) {
		double minX = getStartCalendar(calendar).getTimeInMillis();
		double maxX = getEndCalendar(calendar).getTimeInMillis();
		double minY = 0;
		double maxY = max;
		double[] axisRange = {
				minX,
				maxX,
				minY,
				maxY
		};
		return axisRange;
	}

	// Rounds the largest series value up to a tidy y axis maximum for the given unit
	private Double computeMaxWithUnit(List<ChartConfig> config, String unit) {
		// Only series passing the getItemCount() check count. With none, max stays 0 and the result is 500 ml
		// or 50 oz.
		Double max = 0.0;
		for(ChartConfig c : config) {
			if(c.getDataSeries().getItemCount() > 0)
				if(max < c.getDataSeries().getMaxY())
					max = c.getDataSeries().getMaxY();
		}

		Double result = max;
		// For ml, a maximum up to 500 gives 500, plus 250 when max is above 250 (300 gives 750).
		// Above 500 it rounds up to a multiple of 500 and adds 250 when the headroom is under 250,
		// and an exact multiple also gets 250 added, so 1000 becomes 1250.
		if("ml".equalsIgnoreCase(unit)) {
			double interval = 250;
			if (max <= 2 * interval) {
				result = 2 * interval;
				if (result - max < interval)
					result += interval;
			} else {
				if (max % (2 * interval) != 0) {
					result = (Math.floor(max / (2 * interval)) + 1) * (2 * interval);
					if(result - max < interval)
						result += interval;
				} else
					result = max + interval;
			}
		} else {
			// For oz, a maximum below 50 gives 50, or 75 when max is above 25. From 50 upward it
			// rounds up to a multiple of 50, adds 25 when the headroom is under 25, and adds 25 to
			// an exact multiple, so 100 becomes 125.
			double interval = 25;
			if (max < 2 * interval) {
				result = 2 * interval;
				if (result - max < interval)
					result += interval;
			} else {
				if (max % (2 * interval) != 0) {
					result = (Math.floor(max / (2 * interval)) + 1) * (2 * interval);
					if (result - max < interval)
						result += interval;
				} else
					result = max + interval;
				// This cap rounds from result, not max: 480 becomes 500, then 525, and finally (1
				// + 1) * 500 = 1000.
				if (result > 500) {
					result = (Math.floor(result / 500) + 1) * 500;
				}
			}
		}

		return result;
	}

	/**
	 * Below 110 this gives 110. Otherwise it takes the next multiple of 50, with exact multiples
	 * getting 25 added, and anything then above 200 goes to the next multiple of 200. For example,
	 * 200 becomes 225 and then 400, while 160 becomes 200 and stays there.
	 */
	private Double computeMaxValue(List<ChartConfig> config) {
		Double max = 0.0;
		for(ChartConfig c : config) {
			if(c.getDataSeries().getItemCount() > 0)
				if(max < c.getDataSeries().getMaxY())
					max = c.getDataSeries().getMaxY();
		}

		if(max < 220*0.5) {
			max = 220*0.5;
		} else {
			if (max % 50 != 0)
				max = (Math.floor(max / 50) + 1) * 50;
			else
				max = max + 25;
			if (max > 200)
				max = (Math.floor(max / 200) + 1) * 200;
		}

		return max;
	}

	/**
	 * This matches the other charts' overrides, except that x labels are also right-aligned and
	 * the bottom margin is 10 dp.
	 */
	@Override
	protected void applyChartStyle(XYMultipleSeriesRenderer mRenderer, String chartName, String xAxisName, String yAxisName,
								   double xAxisMin, double xAxisMax, double yAxisMin, double yAxisMax, int axesColor,
								   int labelsColor, boolean showLegend, int xLabelCount, int yLabelCount) {

		mRenderer.setApplyBackgroundColor(false);
		mRenderer.setLocale(context.getResources().getConfiguration().locale);

		mRenderer.setInScroll(true);

		mRenderer.setXAxisMin(xAxisMin);
		mRenderer.setXAxisMax(xAxisMax);
		mRenderer.setYAxisMin(yAxisMin);
		mRenderer.setYAxisMax(yAxisMax);
		mRenderer.setShowGridX(showLegend);

		mRenderer.setShowAxes(false);
		mRenderer.setShowTickMarks(false);

		mRenderer.setAxesColor(axesColor);
		mRenderer.setBackgroundColor(axesColor);

		mRenderer.setXLabelsColor(labelsColor);
		mRenderer.setYLabelsColor(0, labelsColor);

		mRenderer.setLabelsColor(labelsColor);
		mRenderer.setGridColor(context.getResources().getColor(R.color.average_line));

		mRenderer.setXLabels(xLabelCount);
		mRenderer.setYLabels(yLabelCount);

		mRenderer.setZoomEnabled(false, false);
		mRenderer.setPanEnabled(true, false);

		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setXLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setShowLegend(false);

		mRenderer.setPointSize((float) DensityUtil.dpToPx(context, 3.0F));
		mRenderer.setMarginsColor(Color.parseColor("white"));
		mRenderer.setYLabelsPadding((float) DensityUtil.dpToPx(context, 6.0F));
		mRenderer.setXLabelsPadding((float) DensityUtil.dpToPx(context, 6.0F));

		int titleTextSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_smaller);
		int labelTextSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_smaller);
		int margins[] = {DensityUtil.dpToPx(context, 5.0F),
				DensityUtil.dpToPx(context, 32.0F),
				DensityUtil.dpToPx(context, 10.0F),
				DensityUtil.dpToPx(context, 0.0F)};

		if(titleTextSize > 0) {
			mRenderer.setChartTitleTextSize((float) titleTextSize);
			mRenderer.setAxisTitleTextSize((float) titleTextSize);
			mRenderer.setLabelsTextSize((float) titleTextSize);
			mRenderer.setLegendTextSize((float) titleTextSize);

			// Size the left margin to the width of the y axis maximum label
			TextPaint tp = new TextPaint();
			tp.setAntiAlias(true);
			tp.setTextSize(titleTextSize);
			String yLabelString = yAxisMax + "";
			Rect bounds = new Rect();
			tp.getTextBounds(yLabelString, 0, yLabelString.length(), bounds);
			// For a maximum of 750, the string is "750.0", and that string's pixel width at
			// titleTextSize replaces the 32 dp left margin.
			margins[1] = bounds.width();
		}

		if(labelTextSize > 0) {
			mRenderer.setChartTitleTextSize((float) labelTextSize);
			mRenderer.setLegendTextSize((float) labelTextSize);
			mRenderer.setAxisTitleTextSize((float) labelTextSize);
		}

		if(margins != null && margins.length == 4)
			mRenderer.setMargins(margins);
	}
}
