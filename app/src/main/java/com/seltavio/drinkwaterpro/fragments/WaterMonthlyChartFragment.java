/*
 * Shows a 31-day window of water intake: a date-range label, rings for today's and the window's
 * average intake, and a line chart. startCalendar holds the window's first day at midnight. The
 * previous and next buttons move it by 30 days and call refreshViews, which reloads the label, the
 * average ring, the axis title and the chart from WaterDBManager. The "ChartMode" preference
 * decides whether the chart plots daily totals or daily percents. createDrinkSeries splits days
 * that have data into solid runs joined by dashed gap segments, and an optional flat average line
 * is drawn alongside them.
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
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.chart.MonthChart;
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
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYSeriesRenderer;

public class WaterMonthlyChartFragment extends DummyFragment {

	private LinearLayout chartWrapper;

	private CircleProgress todayProgress, averageProgress;

	private TextView todayPercentText, todayAmountText, averagePercentText, averageAmountText, dateTextView;

	/**
	 * First day of the shown window, always at midnight. The buttons change it in place, so every
	 * update method copies its time into a new Calendar before adding offsets.
	 */
	private Calendar startCalendar;

	/**
	 * Key format used to look up days in the maps returned by WaterDBManager.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	ImageView nextButton;

	@Override
	protected int getLayoutId() {
		return R.layout.water_chart;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run before initViews and refreshViews, because the button listeners and every
		// update method read startCalendar.
		startCalendar = createStartDate();
		initViews();
		refreshViews();
	}

	/**
	 * Today minus 30 days with the time cleared, so start plus 30 days is today and the first
	 * window ends on the current day.
	 */
	private Calendar createStartDate() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -30);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	private void initViews() {
		dateTextView = (TextView) getView().findViewById(R.id.date_textview);
		chartWrapper = (LinearLayout) getView().findViewById(R.id.chart_wrapper);
		ImageView preBtn = (ImageView) getView().findViewById(R.id.pre_btn);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			preBtn.getDrawable().setAutoMirrored(true);
		}
		preBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Going back always leaves the window in the past, so the next button is shown
				// again.
				startCalendar.add(Calendar.DATE, -30);
				refreshViews();
				if (startCalendar.getTime().before(Calendar.getInstance().getTime())){
					nextButton.setVisibility(View.VISIBLE);
				}
			}
		});
		nextButton = (ImageView) getView().findViewById(R.id.next_btn);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			nextButton.getDrawable().setAutoMirrored(true);
		}
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides next once the new window reaches today. For example, with start at
				// today-30, start+31 is tomorrow's midnight, which is after now, so next is
				// hidden; with start at today-60, start+31 is today-29, so next stays visible.
				startCalendar.add(Calendar.DATE, 30);
				refreshViews();
				Calendar cal = Calendar.getInstance();
				cal.setTime(startCalendar.getTime());
				cal.add(Calendar.DATE, 31);
				if (cal.getTime().after(Calendar.getInstance().getTime())) {
					nextButton.setVisibility(View.INVISIBLE);
				}
			}
		});

		todayProgress = (CircleProgress) getView().findViewById(R.id.today_progress);
		averageProgress = (CircleProgress) getView().findViewById(R.id.average_progress);

		todayPercentText = (TextView) getView().findViewById(R.id.today_percent_text);
		todayAmountText = (TextView) getView().findViewById(R.id.today_amount_text);
		averagePercentText = (TextView) getView().findViewById(R.id.average_percent_text);
		averageAmountText = (TextView) getView().findViewById(R.id.average_amount_text);

		TextView todayTextView = (TextView) getView().findViewById(R.id.today_text);
		TextView averageTextView = (TextView) getView().findViewById(R.id.average_text);
		DrawableLoader.applyFont(activity, todayTextView, "Roboto-Medium.ttf");
		DrawableLoader.applyFont(activity, averageTextView, "Roboto-Medium.ttf");
		DrawableLoader.applyFont(activity, todayPercentText, "Roboto-Medium.ttf");
		DrawableLoader.applyFont(activity, todayAmountText, "Roboto-Medium.ttf");
		DrawableLoader.applyFont(activity, averagePercentText, "Roboto-Medium.ttf");
		DrawableLoader.applyFont(activity, averageAmountText, "Roboto-Medium.ttf");

		// Today's ring does not depend on the window, so it is filled once here rather than in
		// refreshViews.
		updateTodayProgress();
		((TextView) getView().findViewById(R.id.today_text)).setText(getString(R.string.today));
		((TextView) getView().findViewById(R.id.average_text)).setText(getString(R.string.monthly_average));
	}

	private void refreshViews() {
		updateDateRange();
		updateAverageProgress();
		updateYAxisTitle();
		updateChart();
	}

	private void updateYAxisTitle() {
		TextView titleView = (TextView) getView().findViewById(R.id.chart_yaxies_title);
		Preferences pref = Preferences.getInstance(activity);
		// ChartMode true plots amounts in the user's unit, so the axis shows ml or oz; false plots
		// percents of the daily goal.
		if (pref.getBoolean("ChartMode", false)) {
			if (pref.getUserWaterUnit().equalsIgnoreCase("ml")) {
				titleView.setText("(" + getString(R.string.ml) + ")");
			} else {
				titleView.setText("(" + getString(R.string.oz) + ")");
			}
		} else {
			titleView.setText("(%)");
		}
	}

	private void updateTodayProgress() {
		Preferences preferences = Preferences.getInstance(activity);
		float amount = WaterDBManager.getInstance().getDailyTotal(activity, preferences.getCurrentDate());
		float percent = WaterDBManager.getInstance().getDailyPercent(activity, preferences.getCurrentDate());

		// The percent is rounded to a whole number for both the ring and its label; oz amounts get
		// one decimal and ml amounts none.
		todayProgress.setProgress(Math.round(percent));
		todayPercentText.setText(Math.round(percent) + "%");
		if ("OZ".equalsIgnoreCase(preferences.getUserWaterUnit())){
			todayAmountText.setText(NumberFormatter.formatOneDecimal(amount + "") + getString(R.string.oz));
		} else {
			todayAmountText.setText(NumberFormatter.formatInteger(amount + "") + getString(R.string.ml));
		}
	}

	/**
	 * The ring always uses daily percents and the amount text always uses daily totals, whatever
	 * the ChartMode. Both cover start to start+30, and a null map counts as 0.
	 */
	private void updateAverageProgress() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startCalendar.getTime());
		String startDate = dateFormat.format(calendar.getTime());
		calendar.add(Calendar.DATE, 30);
		String endDate = dateFormat.format(calendar.getTime());

		HashMap<String, Double> totals = WaterDBManager.getInstance().getDailyPercents(activity, startDate, endDate);
		float average = 0f;
		if (totals != null) {
			average = (float) average(totals.values());
		}
		averageProgress.setProgress(Math.round(average));
		averagePercentText.setText(Math.round(average) + "%");

		Preferences pref = Preferences.getInstance(activity);
		HashMap<String, Double> amounts = WaterDBManager.getInstance().getDailyTotalsInRange(activity, startDate, endDate);
		double amount = 0;
		if (amounts != null) {
			amount = average(amounts.values());
		}
		if ("OZ".equalsIgnoreCase(pref.getUserWaterUnit())){
			averageAmountText.setText(NumberFormatter.formatOneDecimal(amount + "") + getString(R.string.oz));
		} else {
			averageAmountText.setText(NumberFormatter.formatInteger(amount + "") + getString(R.string.ml));
		}

	}

	/**
	 * Divides by the number of entries in the collection, not by the length of the window. For
	 * example, values 80 and 100 give 90. A null or empty collection returns 0 instead of dividing
	 * by zero.
	 */
	private double average(Collection<Double> list) {
		double result = 0;
		if (list != null && list.size() != 0) {
			int count = 0;
			for (Double temp : list) {
				result += temp;
				count++;
			}
			result = result / count;
		}
		return result;
	}

	private void updateDateRange() {
		// The label runs from start to start+30, the same span used by the averages.
		SimpleDateFormat format = DateFormatUtil.buildDateFormat(activity, false, true, true, activity.getResources().getConfiguration().locale);
		String startTime = format.format(startCalendar.getTime());
		Calendar cal = Calendar.getInstance();
		cal.setTime(startCalendar.getTime());
		cal.add(Calendar.DATE, 30);
		String endTime = format.format(cal.getTime());
		dateTextView.setText(startTime + " ~ " + endTime);
	}

	private void updateChart() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startCalendar.getTime());
		// The query runs from 6 days before start to start+30 (−6 then +36), so the map covers the
		// whole plotted window.
		calendar.add(Calendar.DATE, -6);
		String startDate = dateFormat.format(calendar.getTime());
		calendar.add(Calendar.DATE, 36);
		String endDate = dateFormat.format(calendar.getTime());
		HashMap<String, Double> data;
		if (Preferences.getInstance(activity).getBoolean("ChartMode", false)) {
			data = WaterDBManager.getInstance().getDailyTotalsInRange(activity, startDate, endDate);
		} else {
			data = WaterDBManager.getInstance().getDailyPercents(activity, startDate, endDate);
		}

		// An empty map lets the series builders call containsKey and get without null checks.
		if (data == null){
			data = new HashMap<>();
		}

		List<ChartConfig> seriesList = new ArrayList<ChartConfig>();

		// When enabled, the average series is added first, before any drink series.
		if (Preferences.getInstance(getActivity()).getBoolean("ShowWaterAnnual", true)) {
			seriesList.add(createAverageSeries(data));
		}
		seriesList.addAll(createDrinkSeries(data));

		// Clears the previous chart so each refresh replaces it instead of stacking a new one
		// below.
		chartWrapper.removeAllViews();
		String yAxieTitle;
		if (Preferences.getInstance(getActivity()).getUserWaterUnit().equalsIgnoreCase("OZ")){
			yAxieTitle = getString(R.string.oz);
		} else {
			yAxieTitle = getString(R.string.ml);
		}
		chartWrapper.addView(new MonthChart(getActivity()).buildChart(seriesList, startCalendar, yAxieTitle));
	}

	private ChartConfig createAverageSeries(HashMap<String, Double> data) {
		ChartConfig series = new ChartConfig();
		series.setDataSeries(createAverageDataSeries(data));
		series.setRenderer(createAverageRenderer());
		return series;
	}

	private XYSeriesRenderer createAverageRenderer() {
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setColor(activity.getResources().getColor(R.color.average_line));
		renderer.setLineWidth(DensityUtil.dpToPx(activity, 2));
		// Dash pattern of 2 on and 8 off gives the dotted average line.
		renderer.setStroke(new BasicStroke(Paint.Cap.ROUND, Paint.Join.BEVEL, 5, new float[] { 2, 8 }, 1));
		return renderer;
	}

	/**
	 * Averages only the days from start to start+30 that are present in data, ignoring the extra
	 * days fetched before start. It then returns two points with that value, which draw a flat
	 * line.
	 */
	private TimeSeries createAverageDataSeries(HashMap<String, Double> data) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startCalendar.getTime());
		HashMap<String, Double> tempData = new HashMap<>();
		for (int i = 0; i < 31; i++) {
			String time = dateFormat.format(calendar.getTime());
			if (data.containsKey(time)) {
				tempData.put(time, data.get(time));
			}
			calendar.add(Calendar.DATE, 1);
		}
		double average = average(tempData.values());

		TimeSeries dataSeries = new TimeSeries(getString(R.string.monthly_average));
		calendar.setTime(startCalendar.getTime());
		// The points sit at start−1 and start+31 (−1 then +32), so the flat line runs past both
		// edges of the window.
		calendar.add(Calendar.DATE, -1);
		dataSeries.add(calendar.getTime(), average);
		calendar.add(Calendar.DATE, 32);
		dataSeries.add(calendar.getTime(), average);
		return dataSeries;
	}

	private XYSeriesRenderer createDrinkPointRenderer() {
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setColor(activity.getResources().getColor(R.color.water_line));
		renderer.setPointStyle(PointStyle.CIRCLE);
		renderer.setFillPoints(true);
		renderer.setLineWidth(DensityUtil.dpToPx(activity, 3));
		return renderer;
	}

	// Consecutive days become solid series; gaps between them are bridged by dashed series.
	private List<ChartConfig> createDrinkSeries(HashMap<String, Double> data) {
		// count is the length of the current run of consecutive days with data. points collects
		// that run as a solid series. line collects a dashed segment from the last day before a
		// gap to the first day after it.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startCalendar.getTime());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

		List<ChartConfig> result = new ArrayList<ChartConfig>();
		TimeSeries points = new TimeSeries(getActivity().getString(R.string.drink));
		TimeSeries line = new TimeSeries(getActivity().getString(R.string.drink));
		Date prev = null;
		double value = 0;
		int count = 0;
		int state = 0;// 1 while a dashed gap series waits for its next point
		for (int i = 0; i < 31; i++) {
			// Stops at the first day after the current moment. Today's midnight is before now, so
			// today is still plotted.
			if (calendar.getTime().after(Calendar.getInstance().getTime())){
				break;
			}
			String date = format.format(calendar.getTime());
			if (data.containsKey(date)) {
				Date dataTime = calendar.getTime();
				double dataValue = data.get(date);
				count++;
				if (count == 1) {
					// The first day of a run ends any pending dashed segment. If no gap came
					// before it, it is a lone point that gets cleared on the next day.
					line.add(dataTime, dataValue);
					prev = dataTime;
					value = dataValue;
				} else if (count == 2) {
					// A single-item line means the run began without a gap before it, so the lone
					// point is dropped instead of drawn dashed.
					if (line != null && line.getItemCount() == 1){
						line.clear();
					}
					// A second consecutive day closes the pending gap. line then holds the day
					// before the gap and this run's first day, and it is emitted as a dashed
					// series.
					if (state != 0) {
						state = 0;
						ChartConfig temp = new ChartConfig();
						temp.setDataSeries(line);
						temp.setRenderer(createDrinkLineRenderer());
						result.add(temp);
						line = null;
					}

					if (points == null) {
						points = new TimeSeries(getActivity().getString(R.string.drink));
					}
					// The run's first day is added only now, once the run is known to span at
					// least two days.
					points.add(prev, value);
					points.add(dataTime, dataValue);
					prev = dataTime;
					value = dataValue;
				} else {
					points.add(dataTime, dataValue);
					prev = dataTime;
					value = dataValue;
				}
			} else {
				// On the first empty day after a run, the run's last day starts a dashed segment.
				// A run of two or more days is emitted as solid, and later empty days do nothing
				// because count is 0.
				if (state == 0 && count > 0) {
					if (line == null){
						line = new TimeSeries(getActivity().getString(R.string.drink));
					}
					line.add(prev, value);
					if (count >= 2) {
						ChartConfig temp = new ChartConfig();
						temp.setDataSeries(points);
						temp.setRenderer(createDrinkPointRenderer());
						result.add(temp);
						points = null;
					}
					state = 1;
				}
				count = 0;
			}
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}

		// Flushes whatever is still open when the loop ends. For example, data on days 0, 1, 2, 5
		// and 6 gives solid 0–2, dashed 2–5, then solid 5–6 added here.
		if (line != null && line.getItemCount() > 0) {
			ChartConfig temp = new ChartConfig();
			temp.setDataSeries(line);
			temp.setRenderer(createDrinkLineRenderer());
			result.add(temp);
		}
		if (points != null && points.getItemCount() > 0) {
			ChartConfig temp = new ChartConfig();
			temp.setDataSeries(points);
			temp.setRenderer(createDrinkPointRenderer());
			result.add(temp);
		}
		return result;
	}

	/**
	 * Same colour and filled points as the solid series, but with a 2dp dashed stroke so gaps look
	 * different from runs.
	 */
	private XYSeriesRenderer createDrinkLineRenderer() {
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setColor(activity.getResources().getColor(R.color.water_line));
		renderer.setPointStyle(PointStyle.CIRCLE);
		renderer.setFillPoints(true);
		renderer.setStroke(new BasicStroke(Paint.Cap.ROUND, Paint.Join.BEVEL, 5, new float[] { 2, 8 }, 1));
		renderer.setLineWidth(DensityUtil.dpToPx(activity, 2));
		return renderer;
	}
}
