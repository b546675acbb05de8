package com.seltavio.drinkwaterpro.chart;

import android.content.Context;
import android.graphics.Paint;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.util.DensityUtil;

import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Base for the week, month and year charts. It holds the Context used to resolve strings, colors,
 * dimensions and dp sizes.
 */
public abstract class ChartBase {

	protected Context context;

	public ChartBase(Context context) {
		this.context = context;
	}

	/**
	 * Styling is driven only by the arguments and by the resources of context. Each subclass
	 * overrides this with its own layout.
	 */
	protected void applyChartStyle(XYMultipleSeriesRenderer mRenderer, String chartName, String xAxisName, String yAxisName,
								   double xAxisMin, double xAxisMax, double yAxisMin, double yAxisMax, int axesColor,
								   int labelsColor, boolean showLegend, int xLabelCount, int yLabelCount
	) {

		mRenderer.a(false);
		mRenderer.a(context.getResources().getConfiguration().locale);
		mRenderer.a(xAxisName);
		mRenderer.b(yAxisName);
		mRenderer.a(xAxisMin);
		mRenderer.b(xAxisMax);
		mRenderer.c(yAxisMin);
		mRenderer.d(yAxisMax);
		mRenderer.f(showLegend);

		mRenderer.c(axesColor);
		mRenderer.b(axesColor);

		mRenderer.y(labelsColor);
		mRenderer.b(0, labelsColor);

		mRenderer.d(labelsColor);
		mRenderer.u(context.getResources().getColor(R.color.chart_grid));

		mRenderer.p(xLabelCount);
		mRenderer.r(yLabelCount);

		mRenderer.b(false, false);
		mRenderer.a(true, false);

		mRenderer.b(Paint.Align.RIGHT);
		mRenderer.g(false);

		mRenderer.f((float) DensityUtil.dpToPx(context, 3.0F));
		mRenderer.s(context.getResources().getColor(R.color.background));

		int titleTextSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_small);
		int labelTextSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_big);
		// Margins must have exactly four entries. Each is converted from dp to pixels for the
		// current screen.
		int margins[] = {DensityUtil.dpToPx(context, 15.0F),
						DensityUtil.dpToPx(context, 50.0F),
						DensityUtil.dpToPx(context, 10.0F),
						DensityUtil.dpToPx(context, 0.0F)};

		// getDimensionPixelSize gives 0 for a zero dimension. Sizes are applied only when
		// positive, so a zero leaves those settings untouched.
		if(titleTextSize > 0) {
			mRenderer.a((float) titleTextSize);
			mRenderer.e((float) titleTextSize);
			mRenderer.b((float) titleTextSize);
			mRenderer.c((float) titleTextSize);
		}

		if(labelTextSize > 0) {
			mRenderer.a((float) labelTextSize);
			mRenderer.c((float) labelTextSize);
			mRenderer.e((float) labelTextSize);
		}

		if(margins != null && margins.length == 4)
			mRenderer.a(margins);
	}
}
