/*
 * Holds the Context that chart builders use for resources, locale and dp conversion, and provides
 * applyChartStyle, which writes axis ranges, colors, label counts, text sizes and margins onto an
 * achartengine XYMultipleSeriesRenderer. A subclass fills the dataset and renderer, works out the
 * y maximum, and then passes everything through applyChartStyle before creating the view. The
 * week, month and year charts each override applyChartStyle with their own layout.
 */
package com.seltavio.drinkwaterpro.chart;

import android.content.Context;
import android.graphics.Paint;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.util.DensityUtil;

import org.achartengine.renderer.XYMultipleSeriesRenderer;

public abstract class ChartBase {

	protected Context context;

	public ChartBase(Context context) {
		this.context = context;
	}

	protected void applyChartStyle(XYMultipleSeriesRenderer mRenderer, String chartName, String xAxisName, String yAxisName,
								   double xAxisMin, double xAxisMax, double yAxisMin, double yAxisMax, int axesColor,
								   int labelsColor, boolean showLegend, int xLabelCount, int yLabelCount
	) {

		mRenderer.setApplyBackgroundColor(false);
		mRenderer.setLocale(context.getResources().getConfiguration().locale);
		mRenderer.setXTitle(xAxisName);
		mRenderer.setYTitle(yAxisName);
		mRenderer.setXAxisMin(xAxisMin);
		mRenderer.setXAxisMax(xAxisMax);
		mRenderer.setYAxisMin(yAxisMin);
		mRenderer.setYAxisMax(yAxisMax);
		// Grid visibility follows the showLegend argument, while the legend itself is turned off
		// further down.
		mRenderer.setShowGrid(showLegend);

		mRenderer.setAxesColor(axesColor);
		mRenderer.setBackgroundColor(axesColor);

		mRenderer.setXLabelsColor(labelsColor);
		mRenderer.setYLabelsColor(0, labelsColor);

		mRenderer.setLabelsColor(labelsColor);
		mRenderer.setGridColor(context.getResources().getColor(R.color.chart_grid));

		mRenderer.setXLabels(xLabelCount);
		mRenderer.setYLabels(yLabelCount);

		mRenderer.setZoomEnabled(false, false);
		// Panning is allowed only along x and zoom is off on both axes, so the user scrolls
		// through time at a fixed y scale.
		mRenderer.setPanEnabled(true, false);

		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setShowLegend(false);

		mRenderer.setPointSize((float) DensityUtil.dpToPx(context, 3.0F));
		mRenderer.setMarginsColor(context.getResources().getColor(R.color.background));

		int titleTextSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_small);
		int labelTextSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_big);
		// The margins are pixel values converted from dp, in the renderer's order top, left,
		// bottom, right.
		int margins[] = {DensityUtil.dpToPx(context, 15.0F),
						DensityUtil.dpToPx(context, 50.0F),
						DensityUtil.dpToPx(context, 10.0F),
						DensityUtil.dpToPx(context, 0.0F)};

		if(titleTextSize > 0) {
			mRenderer.setChartTitleTextSize((float) titleTextSize);
			mRenderer.setAxisTitleTextSize((float) titleTextSize);
			mRenderer.setLabelsTextSize((float) titleTextSize);
			mRenderer.setLegendTextSize((float) titleTextSize);
		}

		// This block runs after the title block, so when both sizes are positive the chart title,
		// legend and axis titles end up at labelTextSize, while the axis labels keep
		// titleTextSize.
		if(labelTextSize > 0) {
			mRenderer.setChartTitleTextSize((float) labelTextSize);
			mRenderer.setLegendTextSize((float) labelTextSize);
			mRenderer.setAxisTitleTextSize((float) labelTextSize);
		}

		if(margins != null && margins.length == 4)
			mRenderer.setMargins(margins);
	}
}
