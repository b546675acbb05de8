/*
 * Builds a scrollable month chart. Each ChartConfig's series and renderer go into one dataset and
 * one renderer. A y maximum is picked by one of two rounding rules, chosen by the "ChartMode"
 * preference. The renderer is styled with an x range of 31 days from startTime plus half a day
 * before it. The same maximum bounds the pan limits, and x labels use the "dd" day-of-month
 * pattern.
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

public class MonthChart extends ChartBase  {

	public MonthChart(Context context) {
		super(context);
	}

	public GraphicalView buildChart(List<ChartConfig> config, Calendar startTime, String unit) {
		XYMultipleSeriesDataset dataSetCollection = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer rendererCollection = new XYMultipleSeriesRenderer();
		for (ChartConfig c : config) {
			dataSetCollection.addSeries(c.getDataSeries());
			rendererCollection.addSeriesRenderer(c.getRenderer());
		}

		Double max = 0.0;
		// "ChartMode" defaults to false, which selects computeMaxValue; true selects the
		// unit-aware computeMaxWithUnit.
		if(Preferences.getInstance(context).getBoolean("ChartMode", false)) {
			max = computeMaxWithUnit(config, unit);
		} else
			max = computeMaxValue(config);

		long start = startTime.getTimeInMillis();

		// The long suffix matters here: 31 days is 2,678,400,000 ms, which is above the int
		// maximum of 2,147,483,647 and would overflow as an int product.
		long end = start + 31 * 24 * 60 * 60 * 1000l;

		String unitName;
		if (unit.equalsIgnoreCase("ml"))
			unitName = context.getString(R.string.ml);
		else
			unitName = context.getString(R.string.oz);

		int daysOfMonth = startTime.getActualMaximum(Calendar.DAY_OF_MONTH);

		// The x range opens 12 hours (43,200,000 ms) before start, and y opens at -max/20, for
		// example -25 for a maximum of 500, so the floor sits just below zero.
		applyChartStyle(rendererCollection, context.getString(R.string.water_chart), context.getString(R.string.date),
				String.format(context.getString(R.string.finish), unitName),
				start - 12 * 60 * 60 * 1000l,
				end,
				-max / 20,
				max, context.getResources().getColor(R.color.chart_grid),
				context.getResources().getColor(R.color.chart_axes),
				true,
				16,
				8);

		rendererCollection.setPanLimits(getAxisRange(startTime, max));

		return ChartFactory.getTimeChartView(context, dataSetCollection, rendererCollection, "dd");
	}

	/**
	 * Returns {minX, maxX, minY, maxY} for setPanLimits, with the same 12-hour lead and 31-day
	 * span as buildChart, but with y running from 0 rather than -max/20.
	 */
	private double[] getAxisRange(Calendar startTime, Double max) {
		long startLong = startTime.getTimeInMillis();
		double minX = startLong - 12 * 60 * 60 * 1000l;
		double maxX = startLong + 31 * 24 * 60 * 60 * 1000l;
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
		// Only series passing the getItemCount() check count. An empty list leaves max at 0.
		Double max = 0.0;
		for(ChartConfig c : config) {
			if(c.getDataSeries().getItemCount() > 0)
				if(max < c.getDataSeries().getMaxY())
					max = c.getDataSeries().getMaxY();
		}

		Double result = max;
		// For ml, a maximum up to 500 becomes 500, or 600 when within 100 of it (450 gives 600).
		// Above 500 it rounds up to the next multiple of 500 and adds 250 when the headroom is
		// under 250 (1400 becomes 1500, then 1750). An exact multiple such as 1000 gets 100 added.
		if("ml".equalsIgnoreCase(unit)) {
			double interval = 250;
			if (max <= 2 * interval) {
				result = 2 * interval;
				if (result - max < 100)
					result += 100;
			} else {
				if (max % (2 * interval) != 0) {
					result = (Math.floor(max / (2 * interval)) + 1) * (2 * interval);
					if (result - max < interval)
						result += interval;
				} else
					result = max + 100;
			}
		} else {
			// For oz, a maximum below 50 gives 50. Otherwise it rounds up to the next multiple of
			// 50 and adds 25 when the headroom is under 25 (130 becomes 150, then 175), and an
			// exact multiple gets 10 added.
			double interval = 25;
			if (max < 2 * interval) {
				result = 2 * interval;

				if(result < 5*2)
					result += 5*2;
			} else {
				if (max % (2 * interval) != 0) {
					result = (Math.floor(max / (2 * interval)) + 1) * (2 * interval);
					if (result - max < interval)
						result += interval;
				} else
					result = max + 10;

				// The cap tests result but rounds from max: 520 first gives 550, which exceeds
				// 500, so it becomes (1 + 1) * 500 = 1000.
				if (result > 500)
					result = (Math.floor(max / 500) + 1) * 500;
			}
		}

		return result;
	}

	/**
	 * Applies unit-free rounding to the largest series value. Below 110 the maximum is 110.
	 * Otherwise it rounds up to the next multiple of 50, with an exact multiple getting 10 added,
	 * and any value then above 200 rounds up to the next multiple of 200. For example, 230 becomes
	 * 250 and then 400, while 180 becomes 200 and stays there.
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
				max = max + 10;
			if (max > 200)
				max = (Math.floor(max / 200) + 1) * 200;
		}

		return max;
	}

	/**
	 * Unlike the base version, this hides axes and tick marks, draws only x grid lines in the
	 * average-line color, uses white margins with 6 dp label padding, and marks the renderer as
	 * inside a scroll container.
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
		mRenderer.setShowLegend(false);

		mRenderer.setPointSize((float) DensityUtil.dpToPx(context, 3.0F));
		mRenderer.setMarginsColor(Color.parseColor("white"));
		mRenderer.setYLabelsPadding((float) DensityUtil.dpToPx(context, 6.0F));
		mRenderer.setXLabelsPadding((float) DensityUtil.dpToPx(context, 6.0F));

		int titleTextSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_smaller);
		int labelTextSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_smaller);
		int margins[] = {DensityUtil.dpToPx(context, 5.0F),
				DensityUtil.dpToPx(context, 32.0F),
				0,
				0};

		if(titleTextSize > 0) {
			mRenderer.setChartTitleTextSize((float) titleTextSize);
			mRenderer.setAxisTitleTextSize((float) titleTextSize);
			mRenderer.setLabelsTextSize((float) titleTextSize);
			mRenderer.setLegendTextSize((float) titleTextSize);

			// Size the left margin to the width of the y axis maximum label
			TextPaint tp = new TextPaint();
			tp.setAntiAlias(true);
			tp.setTextSize(titleTextSize);
			// yAxisMax is a double, so the measured text reads like "500.0", and the left margin
			// becomes that string's pixel width at titleTextSize.
			String yLabelString = yAxisMax + "";
			Rect bounds = new Rect();
			tp.getTextBounds(yLabelString, 0, yLabelString.length(), bounds);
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
