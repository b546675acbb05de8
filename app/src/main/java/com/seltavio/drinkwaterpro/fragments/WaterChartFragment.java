/*
 * Shows a twelve-month water chart ending at the selected month, plus a card for today's intake
 * and one for the average over that span. selectedDate, set to midnight today, is the shared
 * anchor. Each refresh derives the same window from it, running from the first day eleven months
 * back to the last day of its month. For that window the code queries either monthly percents or
 * monthly averages. The previous and next buttons move selectedDate by a year and call refreshAll,
 * which updates the range text, the average card and the axis title, then rebuilds the chart from
 * an optional flat average line plus the solid and dashed segments built by buildSeries.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltavio.common.DrawableLoader;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.chart.YearChart;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.ChartConfig;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.DensityUtil;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.widget.CircleProgress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYSeriesRenderer;

public class WaterChartFragment extends DummyFragment
{
    // Percent views.
    private CircleProgress averageProgress;
    private CircleProgress todayProgress;

    // Latest, average amount.
    private TextView todayPercent;
    private TextView todayAmount;
    private TextView averagePercent;
    private TextView averageAmount;

    private TextView dateText;
    private LinearLayout chartWrapper;
    
    /**
     * Produces yyyy-MM-dd strings for the window bounds; buildSeries looks months up with the same
     * pattern on the first day of each month.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

    private Calendar selectedDate;
    
    private ImageView nextButton;

	@Override
	protected int getLayoutId() {
		return R.layout.water_chart;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!inflateFailed) {
        	// Init.
            selectedDate = Calendar.getInstance(Locale.getDefault());
            // Zeroing the time fields keeps selectedDate at the start of the day, so date
            // arithmetic and formatted keys do not carry the current clock time.
            selectedDate.set(Calendar.HOUR_OF_DAY, 0);
            selectedDate.set(Calendar.MINUTE, 0);
            selectedDate.set(Calendar.SECOND, 0);
            selectedDate.set(Calendar.MILLISECOND, 0);
            
            initViews();
            refreshAll();
        }
    }
    
    private void initViews() {
        chartWrapper = (LinearLayout) getView().findViewById(R.id.chart_wrapper);

        // Pre button
        ImageView preButton = (ImageView) getView().findViewById(R.id.pre_btn);
		// Auto-mirroring, available from KitKat, flips the arrow icons in right-to-left layouts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	preButton.getDrawable().setAutoMirrored(true);
        }

        dateText = (TextView) getView().findViewById(R.id.date_textview);
        dateText.setText("" + selectedDate.get(Calendar.YEAR));

        preButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
            	GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "WaterChart", "PreYear", 0l);
           
            	goPreviousYear();
            }
        });

        // Next button
        nextButton = (ImageView) getView().findViewById(R.id.next_btn);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	nextButton.getDrawable().setAutoMirrored(true);
        }
    	
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
            	GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "WaterChart", "NextYear", 0l);
            	
            	goNextYear();
            }
        });
        
		todayProgress = (CircleProgress) getView().findViewById(R.id.today_progress);
		averageProgress = (CircleProgress) getView().findViewById(R.id.average_progress);

		// Set percent & amounts.
		todayPercent = (TextView) getView().findViewById(R.id.today_percent_text);
		todayAmount = (TextView) getView().findViewById(R.id.today_amount_text);
		averagePercent = (TextView) getView().findViewById(R.id.average_percent_text);
		averageAmount = (TextView) getView().findViewById(R.id.average_amount_text);

		TextView todayText = (TextView) getView().findViewById(R.id.today_text);
	    TextView averageText = (TextView) getView().findViewById(R.id.average_text);
	    
		DrawableLoader.applyFont(activity, todayText, "Roboto-Medium.ttf");
		DrawableLoader.applyFont(activity, averageText, "Roboto-Medium.ttf");
		
		DrawableLoader.applyFont(activity, todayPercent, "Roboto-Medium.ttf");
		DrawableLoader.applyFont(activity, todayAmount, "Roboto-Medium.ttf");
		DrawableLoader.applyFont(activity, averagePercent, "Roboto-Medium.ttf");
		DrawableLoader.applyFont(activity, averageAmount, "Roboto-Medium.ttf");

		// Today's card depends only on the current date, so it is filled once here and not in
		// refreshAll.
		updateToday();
		
	    TextView todayText2 = (TextView) getView().findViewById(R.id.today_text);
	    todayText2.setText(getString(R.string.today));
	    TextView averageText2 = (TextView) getView().findViewById(R.id.average_text);
	    averageText2.setText(getString(R.string.average));
    }
    
    private void updateToday() {
        Preferences settings = Preferences.getInstance(activity);
        
        float value = WaterDBManager.getInstance().getDailyTotal(activity, settings.getCurrentDate());
    	float percent = WaterDBManager.getInstance().getDailyPercent(activity, settings.getCurrentDate());
    	// The percent is rounded to a whole number for both the ring and the label; for example,
    	// 67.6 shows as 68%.
    	todayProgress.setProgress(Math.round(percent));
    	todayPercent.setText(Math.round(percent) + "%");
    	
    	// Ounces keep one decimal, while millilitres are shown as whole numbers.
    	if ("OZ".equalsIgnoreCase(settings.getUserWaterUnit())){
			todayAmount.setText( NumberFormatter.formatOneDecimal(value+"")+getString(R.string.oz));
		} else {
			todayAmount.setText( NumberFormatter.formatInteger(value+"")+getString(R.string.ml));
		}
    }

    /**
     * Update average card.
     */
    private void updateYearAverage(){
    	// The window goes back eleven months to the first day and forward to the last day of the
    	// selected month. A June selection spans the first of the previous July through the
    	// thirtieth of June, twelve whole months.
    	Calendar date = Calendar.getInstance();
    	date.setTime(selectedDate.getTime());
    	date.add(Calendar.MONTH, -11);
    	date.set(Calendar.DATE, 1);
    	String start = dayFormat.format(date.getTime());

        date.setTime(selectedDate.getTime());
        int maxDays = date.getActualMaximum(Calendar.DAY_OF_MONTH);
		date.set(Calendar.DATE, maxDays);
		String end = dayFormat.format(date.getTime());
		
		// The percent shown is the plain mean of the monthly values present in the map, so months
		// without data do not pull it down.
		HashMap<String, Double> data = WaterDBManager.getInstance().getMonthlyPercents(activity, start, end);

		float value = 0;
    	if (data != null) {
    		value = (float)computeAverage(data);
    	}
    	
    	averageProgress.setProgress(Math.round(value));
    	averagePercent.setText(Math.round(value) + "%");
    	
        Preferences settings = Preferences.getInstance(activity);
        // The amount uses monthly averages over the same window, averaged the same way.
        HashMap<String, Double> d = WaterDBManager.getInstance().getMonthlyAverages(activity, start, end);
        double v = 0;
        if (d != null) {
        	v = computeAverage(d);
        }
    	if ("OZ".equalsIgnoreCase(settings.getUserWaterUnit())){
			averageAmount.setText(NumberFormatter.formatOneDecimal(v+"")+getString(R.string.oz));
		} else {
			averageAmount.setText( NumberFormatter.formatInteger(v+"")+getString(R.string.ml));
		}		
    }
    
    /**
     * Update date range on date text view.
     */
    private void updateDateRange() {
        // The label runs from the month eleven back to the selected month, formatted for the
        // device locale.
        SimpleDateFormat sdf = DateFormatUtil.buildDateFormat(activity, true, true, false, activity.getResources().getConfiguration().locale);
        Calendar date = Calendar.getInstance();
        date.setTime(selectedDate.getTime());

        date.add(Calendar.MONTH, -11);
        
        String start = sdf.format(date.getTime());
        String end = sdf.format(selectedDate.getTime());
        
        dateText.setText(start + " ~ " + end);
    }
    
    private void refreshAll() {
        updateDateRange();
        updateYearAverage();
        updateYAxisTitle();
        drawChart();
    }
    
    private void updateYAxisTitle(){
        TextView title = (TextView)getView().findViewById(R.id.chart_yaxies_title);
        Preferences settings = Preferences.getInstance(activity);
        // ChartMode true plots amounts in the user's unit and false plots percent; drawChart
        // chooses its data source from the same flag.
        if (settings.getBoolean("ChartMode", false)){
            if (settings.getUserWaterUnit().equalsIgnoreCase("ml")) {
                title.setText("("+getString(R.string.ml)+")");
            } else {
            	title.setText("("+getString(R.string.oz)+")");
            }
        }else{
        	title.setText("(%)");
        }
    }
    
    private void drawChart() {
        Calendar date = Calendar.getInstance();
        date.setTime(selectedDate.getTime());
        
        date.add(Calendar.MONTH, -11);
        date.set(Calendar.DATE, 1);
        String start = dayFormat.format(date.getTime());
        
        date.setTime(selectedDate.getTime());
        int maxDays = date.getActualMaximum(Calendar.DAY_OF_MONTH);
		date.set(Calendar.DATE, maxDays);
		String end = dayFormat.format(date.getTime());
		
		HashMap<String, Double> data;
		
		Preferences settings = Preferences.getInstance(activity);
        if (settings.getBoolean("ChartMode", false)){
        	data = WaterDBManager.getInstance().getMonthlyAverages(activity, start, end);
        }else{
        	data = WaterDBManager.getInstance().getMonthlyPercents(activity, start, end);
        }
                
        List<ChartConfig> series = new ArrayList<ChartConfig>();
        // The average line is on unless the preference is turned off, and it is added to the list
        // ahead of the data series.
        boolean annual = Preferences.getInstance(getActivity()).getBoolean("ShowWaterAnnual", true);
        ChartConfig averageSeries = null;
        
        if (annual){ // Show horizon yearly average line.
        	averageSeries = createAverageSeries(data);
        	series.add(averageSeries);
        }
        
        // Year chart.
        series.addAll(buildSeries(data));
        
        // Each redraw replaces the previous chart view.
        chartWrapper.removeAllViews();
        String unit;
        if(Preferences.getInstance(getActivity()).getUserWaterUnit().equalsIgnoreCase("OZ")) {
        	unit = getString(R.string.oz);
        }
        else{
        	unit = getString(R.string.ml);
        }
        
        // Year.
        YearChart chart = new YearChart(getActivity());
        View chartView = chart.buildChart(series, selectedDate, unit);
        chartWrapper.addView(chartView);
    }
    
    /**
     * Walks the twelve months and splits them into runs of consecutive months with data. Runs of
     * two or more become solid lines, and a dashed segment joins the last point before a gap to
     * the first point after it. Trace with data for Jan, Feb, Apr and May only: Jan goes to
     * dashSeries. At Feb the lone dot is cleared and lineSeries holds Jan to Feb. Mar is missing,
     * so dashSeries gets Feb and the solid line is saved. Apr joins dashSeries. At May the dashed
     * Feb to Apr segment is saved, and line Apr to May starts and is saved after the loop.
     */
    private List<ChartConfig> buildSeries( HashMap<String, Double> data ) {
    	Calendar date = Calendar.getInstance();
    	date.setTime(selectedDate.getTime());
    	date.add(Calendar.MONTH, -11);
    	date.set(Calendar.DATE, 1);
    	
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    	
    	List<ChartConfig> list = new ArrayList<ChartConfig>();
    	
    	boolean broken = false;
		int index = 0;
		
		TimeSeries dashSeries = new TimeSeries(getActivity().getString(R.string.drink));
		TimeSeries lineSeries = new TimeSeries(getActivity().getString(R.string.drink));
		
		Date lastDate = null;
		double lastValue = 0;
		
		for (int month = 0; month < 12; month++) {

            // Months that start after the present moment are not plotted, so a window over the
            // current year ends at this month.
            if (date.getTime().after(Calendar.getInstance().getTime())) break;
            
            String key = sdf.format(date.getTime());

			// index counts consecutive months with data and resets on every missing month.
			if (!data.containsKey(key)) {
				// Only the first missing month after a point opens a gap; further missing months
				// leave the dashed segment waiting for the next point.
				if (!broken && index > 0) {
					broken = true;
					// dashSeries is null after a dashed segment was saved, so a later gap needs a
					// fresh series.
					if (dashSeries == null) {
						dashSeries = new TimeSeries(getActivity().getString(R.string.drink));
					}
					dashSeries.add(lastDate, lastValue);
					// A run of one point has no solid line to save; that point remains only as the
					// start of the dashed segment.
					if (index >= 2) {
						ChartConfig config = new ChartConfig();
						config.setDataSeries(lineSeries);
						config.setRenderer(solidRenderer());
						list.add(config);
						lineSeries = null;
					}
				}
				index = 0;

			} else {
				Date currentDate = date.getTime();
				double currentValue = data.get(key);

				index++;
				if (index == 1) {
					dashSeries.add(currentDate, currentValue);
				} else if (index == 2) {
					//dashSeries 已经有1个数据点
					if (dashSeries != null && dashSeries.getItemCount() == 1) {
						//去掉dashSeries圆点
						dashSeries.clear();
					}

					//保存dashSeries
					if (broken) {
						broken = false;
						ChartConfig config = new ChartConfig();
						config.setDataSeries(dashSeries);
						config.setRenderer(dashedRenderer());
						list.add(config);
						dashSeries = null;
					}
					// lineSeries was set to null when the previous solid run was saved.
					if (lineSeries == null){
						lineSeries = new TimeSeries(getActivity().getString(R.string.drink));
					}
					// The run's first point is added here, not at index 1, so the new line starts
					// with both of its first two points.
					lineSeries.add(lastDate, lastValue);
					lineSeries.add(currentDate, currentValue);

				} else {
					lineSeries.add(currentDate, currentValue);
				}
				
				lastDate = currentDate;
				lastValue = currentValue;
			}

			date.add(Calendar.MONTH, 1);
		}

		// 如果还剩下dash的数据点
		if (dashSeries != null && dashSeries.getItemCount() > 0) {
			// If the window has data for only one month, dashSeries holds just that point and is
			// drawn as a single dot.
			ChartConfig config = new ChartConfig();
			config.setDataSeries(dashSeries);
			config.setRenderer(dashedRenderer());
			list.add(config);
		}
		// 如果还剩下实线的数据点
		if (lineSeries != null && lineSeries.getItemCount() > 0) {
			ChartConfig config = new ChartConfig();
			config.setDataSeries(lineSeries);
			config.setRenderer(solidRenderer());
			list.add(config);
		}

    	return list;
    }

    /**
     * Dashed style for segments that bridge months without data; otherwise it matches
     * solidRenderer.
     */
    private XYSeriesRenderer dashedRenderer() {
    	XYSeriesRenderer renderer = new XYSeriesRenderer();
    	renderer.setColor(activity.getResources().getColor(R.color.water_line));
        renderer.setPointStyle(org.achartengine.chart.PointStyle.CIRCLE);
        renderer.setFillPoints(true);
        // Stroke pattern of 2 on and 8 off with round caps.
        renderer.setStroke(new org.achartengine.renderer.BasicStroke(Paint.Cap.ROUND, Paint.Join.BEVEL, 5f, new float[]{2f, 8f}, 1f ));
        renderer.setLineWidth(DensityUtil.dpToPx(activity, 2));
    	return renderer;
    }
    
    private XYSeriesRenderer solidRenderer() {
    	XYSeriesRenderer renderer = new XYSeriesRenderer();
    	renderer.setColor(activity.getResources().getColor(R.color.water_line));
    	renderer.setPointStyle(org.achartengine.chart.PointStyle.CIRCLE);
    	renderer.setFillPoints(true);
    	renderer.setLineWidth(DensityUtil.dpToPx(activity, 2));
    	return renderer;
    }
    
    private ChartConfig createAverageSeries( HashMap<String, Double> data ) {
    	ChartConfig series = new ChartConfig();
    	series.setDataSeries(buildAverageDataSeries(data));
    	series.setRenderer(createAverageRenderer());
    	return series;
    }
    
    private double computeAverage( HashMap<String, Double> data ) {
		double total = 0;
		int count = 0;
		
		Iterator<Double> iterator = data.values().iterator();
		while (iterator.hasNext()) {
			double percent = iterator.next();
			count++;
			total += percent;
		}
    	
		// Mean of all map values, or 0 for an empty map; for example, values 80 and 100 give 90.
		return (count == 0) ? 0 : (total / count);
    }
    
    private TimeSeries buildAverageDataSeries( HashMap<String, Double> data ) {
    	
    	// Two points at the same height make a flat line. It runs from the first of the selected
    	// month a year back to the first of the month after it, one month wider than the plotted
    	// window on each side.
    	double average = computeAverage(data);
    	
    	TimeSeries percentSeries = 
    			new TimeSeries(getActivity().getString(R.string.average));
    	Calendar date = Calendar.getInstance();
		date.setTime(selectedDate.getTime());
		date.add(Calendar.YEAR, -1);
		date.set(Calendar.DATE, 1);
		percentSeries.add(date.getTime(), average);
		
		date.setTime(selectedDate.getTime());
		date.add(Calendar.MONTH, 1);
		date.set(Calendar.DATE, 1);
		percentSeries.add(date.getTime(), average );
	    	
    	return percentSeries;
    }
    
    private XYSeriesRenderer createAverageRenderer() {
    	XYSeriesRenderer renderer = new XYSeriesRenderer();
    	renderer.setColor(activity.getResources().getColor(R.color.average_line));
    	renderer.setLineWidth(DensityUtil.dpToPx(activity, 2));
    	renderer.setStroke(new org.achartengine.renderer.BasicStroke(Paint.Cap.ROUND, Paint.Join.BEVEL, 5f, new float[]{2f, 8f},1f));
    	return renderer;
    }
    
    // Events --------------------------------------------------------------------------
    
    private void goPreviousYear() {
        selectedDate.add(Calendar.YEAR, -1);
        dateText.setText("" + selectedDate.get(Calendar.YEAR));
        
        // Next is shown again once the selected year is not the current one.
        if (selectedDate.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
        	nextButton.setVisibility(View.VISIBLE);
        }
        refreshAll();
    }
    
    private void goNextYear() {
        selectedDate.add(Calendar.YEAR, 1);
        dateText.setText("" + selectedDate.get(Calendar.YEAR));
        
        // Reaching the current year hides next again.
        if (selectedDate.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
        	nextButton.setVisibility(View.INVISIBLE);
        }
        refreshAll();
    }
}
