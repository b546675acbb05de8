/*
 * Pairs an AChartEngine TimeSeries with the XYSeriesRenderer used to draw it; both start null and
 * are set independently, so a reader must check each before use.
 */
package com.seltavio.drinkwaterpro.model;

public class ChartConfig {

	private org.achartengine.model.TimeSeries dataSeries;
	private org.achartengine.renderer.XYSeriesRenderer renderer;

	public org.achartengine.model.TimeSeries getDataSeries() {
		return dataSeries;
	}
	public void setDataSeries(org.achartengine.model.TimeSeries dataSeries) {
		this.dataSeries = dataSeries;
	}
	public org.achartengine.renderer.XYSeriesRenderer getRenderer() {
		return renderer;
	}
	public void setRenderer(org.achartengine.renderer.XYSeriesRenderer renderer) {
		this.renderer = renderer;
	}

}
