/*
 * Shows a one-week view of water intake: progress circles for today and for the week's average, a
 * date-range label, and a chart made of several series. The startDate field holds midnight of the
 * first of seven shown days. The previous and next buttons move startDate by seven days and call
 * refreshChart, which reloads the averages, the range label, the y-axis title and the chart. Data
 * come from WaterDBManager as maps keyed by "yyyy-MM-dd" strings, holding daily totals or daily
 * percents. onActivityCreated must create startDate before initViews and refreshChart, since both
 * read it.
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
import com.seltavio.drinkwaterpro.chart.WeekChart;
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

public class WaterWeeklyChartFragment extends DummyFragment {
    /**
     * Midnight of the first shown day; the week runs from startDate to startDate + 6 days. Both
     * button listeners change it in place, so every reader copies it into its own Calendar before
     * adding days.
     */
    private Calendar startDate;

    /**
     * Kept as a field because the previous listener shows it again and the next listener hides it.
     */
    private ImageView nextButton;

    /**
     * Formats the query bounds and every map lookup, so the keys in the returned maps must use
     * this same pattern or containsKey misses.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected int getLayoutId() {
        return R.layout.water_chart;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When inflateFailed is set, setup is skipped, because initViews and refreshChart read
        // views through getView().
        if (inflateFailed) {
            return;
        }

        // startDate must exist before initViews, whose listeners use it, and initViews must run
        // before refreshChart, which writes to the view fields it fills.
        startDate = createStartDate();
        initViews();
        refreshChart();
    }

    private Calendar createStartDate() {
        Calendar startDate = Calendar.getInstance();
        // Going back 6 days rather than 7 makes today the seventh day: with today on day 10, the
        // week runs from day 4 to day 10.
        startDate.add(Calendar.DATE, -6); // 7 days by default

        // Midnight makes formatted keys and the before/after checks against now compare whole
        // days.
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        return startDate;
    }

    private TextView dateTextView;
    private LinearLayout chartWrapper;
    private CircleProgress todayProgress;
    private CircleProgress averageProgress;
    private TextView todayPercentText;
    private TextView todayAmountText;
    private TextView averagePercentText;
    private TextView averageAmountText;

    private void initViews() {
        this.dateTextView = (TextView) getView().findViewById(R.id.date_textview);
        this.chartWrapper = (LinearLayout) getView().findViewById(R.id.chart_wrapper);

        ImageView previousButton = (ImageView) getView().findViewById(R.id.pre_btn);
        // setAutoMirrored needs API 19; with it the arrow drawables flip in right-to-left layouts.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            previousButton.getDrawable().setAutoMirrored(true);
        }
        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // startDate is moved before refreshChart so every update reads the new week.
                startDate.add(Calendar.DATE, -7);
                refreshChart();

                Calendar current = Calendar.getInstance();
                // Any earlier week starts before now, so the next button becomes visible again.
                if (startDate.getTime().before(current.getTime())) {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });

        nextButton = (ImageView) getView().findViewById(R.id.next_btn);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            nextButton.getDrawable().setAutoMirrored(true);
        }
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startDate.add(Calendar.DATE, 7);
                refreshChart();

                Calendar now = Calendar.getInstance();
                // Checks where the week after the new one would start: with startDate at today
                // minus 6 days, startDate + 7 is tomorrow's midnight, which is after now, so the
                // button hides.
                Calendar nextDate = Calendar.getInstance();
                nextDate.setTime(startDate.getTime());
                nextDate.add(Calendar.DATE, 7);
                if (nextDate.getTime().after(now.getTime())) {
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

        TextView todayText = (TextView) getView().findViewById(R.id.today_text);
        TextView averageText = (TextView)getView().findViewById(R.id.average_text);
        DrawableLoader.setFont(activity, todayText,"Roboto-Medium.ttf");
        DrawableLoader.setFont(activity, averageText,"Roboto-Medium.ttf");
        DrawableLoader.setFont(activity, todayPercentText,"Roboto-Medium.ttf");
        DrawableLoader.setFont(activity, todayAmountText,"Roboto-Medium.ttf");
        DrawableLoader.setFont(activity, averagePercentText,"Roboto-Medium.ttf");
        DrawableLoader.setFont(activity, averageAmountText,"Roboto-Medium.ttf");

        // Today's figures do not depend on startDate, so they are set once here and not on every
        // refresh.
        updateTodayViews();

        TextView todayLabelText = (TextView) getView().findViewById(R.id.today_text);
        todayLabelText.setText(getString(R.string.today));
        TextView averangeLabelText = (TextView) getView().findViewById(R.id.average_text);
        averangeLabelText.setText(getString(R.string.weekly_average));
    }

    /**
     * Runs at start and after each week shift; every step reads startDate, so it must already hold
     * the new week.
     */
    private void refreshChart() {
        updateAverageViews();
        updateDateRange();
        updateYAxisTitle();
        buildChart();
    }

    private void updateYAxisTitle() {
        Preferences pref = Preferences.getInstance(activity);
        TextView yazixTitleTextView = (TextView) getView().findViewById(R.id.chart_yaxies_title);
        // The same "ChartMode" flag picks totals or percents in buildChart, so the title matches
        // the plotted values.
        boolean showCapacity = pref.getBoolean("ChartMode", false);
        if (showCapacity) {
            if (pref.getUserWaterUnit().equalsIgnoreCase("ml")) {
                yazixTitleTextView.setText("(" + getString(R.string.ml) + ")");
            } else {
                yazixTitleTextView.setText("(" + getString(R.string.oz) + ")");
            }
        } else {
            yazixTitleTextView.setText("(%)");
        }
    }

    private void updateTodayViews() {
        Preferences pref = Preferences.getInstance(activity);
        float totals = WaterDBManager.getInstance().getDailyTotal(activity, pref.getCurrentDate());
        float todayPercent = WaterDBManager.getInstance().getDailyPercent(activity, pref.getCurrentDate());

        // The percent is rounded once for both the circle and the text, e.g. 67.6 shows as 68%.
        todayProgress.setProgress(Math.round(todayPercent));

        todayPercentText.setText(Math.round(todayPercent) + "%");
        // Ounces get one decimal place and millilitres none; the float is passed to the formatter
        // as a string.
        if ("OZ".equalsIgnoreCase(pref.getUserWaterUnit())) {
            todayAmountText.setText(NumberFormatter.formatOneDecimal((totals)+"") + getString(R.string.oz));
        } else {
            todayAmountText.setText(NumberFormatter.formatInteger(totals + "") + getString(R.string.ml));
        }
    }

    /**
     * Both the week percent and the week amount are means over the entries present in the returned
     * maps. Days absent from a map do not count: percents of 80 and 60 on two days give 70%.
     */
    private void updateAverageViews() {
        Calendar weekEnd = Calendar.getInstance();
        weekEnd.setTime(startDate.getTime());

        String beginString = dateFormat.format(weekEnd.getTime());
        // Adding 6 to the copied start gives the week's last day for the query's end bound.
        weekEnd.add(Calendar.DATE, 6);
        String endString = dateFormat.format(weekEnd.getTime());
        HashMap<String, Double> datas = WaterDBManager.getInstance().getDailyPercents(activity, beginString, endString);
        float averages = 0;
        // A null map leaves the average at 0 instead of failing.
        if (datas != null) {
            averages = (float) average(datas.values());
        }

        averageProgress.setProgress(Math.round(averages));
        averagePercentText.setText(Math.round(averages)+ "%");

        Preferences pref = Preferences.getInstance(activity);
        HashMap<String, Double> averageDatas = WaterDBManager.getInstance().getDailyTotalsInRange(activity, beginString, endString);
        double average = 0;
        if (averageDatas != null){
            average = average(averageDatas.values());
        }
        if ("OZ".equalsIgnoreCase(pref.getUserWaterUnit())) {
            averageAmountText.setText(NumberFormatter.formatOneDecimal("" + average) + getString(R.string.oz));
        } else {
            averageAmountText.setText(NumberFormatter.formatInteger("" + average) + getString(R.string.ml));
        }
    }

    /**
     * Arithmetic mean. It returns 0 for a null or empty collection, so callers never divide by
     * zero. For 2.0, 4.0 and 9.0 it returns 5.0.
     */
    private double average(Collection<Double> values) {
        double average = 0;
        if (values != null && values.size() != 0) {
            double total = 0;
            int size = 0;
            for (double value : values) {
                total += value;
                size++;
            }
            average = total / size;
        }
        return average;
    }

    private void updateDateRange() {
        // A locale-aware display format, unlike the fixed key pattern in dateFormat; the label
        // shows the first and seventh day.
        SimpleDateFormat sdf = DateFormatUtil.buildDateFormat(activity, false, true, true, activity.getResources().getConfiguration().locale);
        String beginString = sdf.format(startDate.getTime());
        Calendar weekEnd = Calendar.getInstance();
        weekEnd.setTime(startDate.getTime());
        weekEnd.add(Calendar.DATE, 6);
        String endString = sdf.format(weekEnd.getTime());
        dateTextView.setText(beginString + " ~ " + endString);
    }

    /**
     * Loads one map covering the week and the six days before it, builds the series, then replaces
     * the old chart view with a new WeekChart view.
     */
    private void buildChart() {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate.getTime());
        // Starting 6 days early lets buildWeekDataSeries average the first shown day over the 7
        // days ending on it. Adding 12 then reaches startDate + 6. With startDate on day 10 the
        // query spans day 4 to day 16.
        startCal.add(Calendar.DATE, -6);
        String beginString = dateFormat.format(startCal.getTime());
        startCal.add(Calendar.DATE, 12);  // database query more 6 days, for draw first series
        String endString = dateFormat.format(startCal.getTime());
        // select the data string based on selected line.
        HashMap<String, Double> datas = null;
        Preferences preferences = Preferences.getInstance(activity);
        boolean showCapacity = preferences.getBoolean("ChartMode", false);
        if (showCapacity) {
            datas = WaterDBManager.getInstance().getDailyTotalsInRange(activity, beginString, endString);
        } else {
            datas = WaterDBManager.getInstance().getDailyPercents(activity, beginString, endString);
        }

        // An empty map lets every series builder call containsKey without null checks.
        if (datas == null) {
            datas = new HashMap<String, Double>();
        }

        List<ChartConfig> seriesConfigs = new ArrayList<ChartConfig>();
        // Both optional series default to shown; the list order is the order the series reach
        // WeekChart.
        if(Preferences.getInstance(getActivity()).getBoolean("ShowWaterWeek",true)) {
            ChartConfig weeklySeries = buildWeekSeries(datas);
            seriesConfigs.add(weeklySeries);
        }
        if(Preferences.getInstance(getActivity()).getBoolean("ShowWaterAnnual",true)) {
            ChartConfig averageSeries = buildAnnualSeries(datas);
            seriesConfigs.add(averageSeries);
        }
        // The drink data can split into several series, so all of them are appended.
        List<ChartConfig> drinkSeries = buildDrinkSeries(datas);
        seriesConfigs.addAll(drinkSeries);
        // The today series is added in every case, whatever the preferences.
        ChartConfig todaySeries = buildTodaySeries(datas);
        seriesConfigs.add(todaySeries);

        // Removing the old view first keeps each refresh from stacking another chart in the
        // wrapper.
        chartWrapper.removeAllViews();
        String unitStr = "";
        if (Preferences.getInstance(getActivity()).getUserWaterUnit()
                .equalsIgnoreCase("OZ")) {
            unitStr = getString(R.string.oz);
        } else {
            unitStr = getString(R.string.ml);
        }

        View chartView = new WeekChart(getActivity()).buildChart(seriesConfigs, startDate, unitStr);
        chartWrapper.addView(chartView);
    }

    /**
     * Plots the shown week's mean as a flat line, drawn with the dashed average renderer.
     */
    private ChartConfig buildAnnualSeries(HashMap<String, Double> datas) {
        ChartConfig averageSeries = new ChartConfig();
        TimeSeries averageDataSeries = buildAverageDataSeries(datas);
        averageSeries.setDataSeries(averageDataSeries);
        XYSeriesRenderer averageRenderer = createAverageRenderer();
        averageSeries.setRenderer(averageRenderer);
        return averageSeries;
    }

    /**
     * Only shown days found in datas are averaged, so missing days are skipped and not counted as
     * zero. The mean is placed at startDate - 1 and startDate + 7, so the line extends past both
     * ends of the week. With startDate on day 10, values 50 and 70 give a line at 60 from day 9 to
     * day 17.
     */
    private TimeSeries buildAverageDataSeries(HashMap<String, Double> datas) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate.getTime());
        HashMap<String, Double> weeklyDatas = new HashMap<String, Double>();
        // Limited to the seven shown days, because datas also holds the six earlier days.
        for (int i = 0;i < 7; i++) {
            String key = dateFormat.format(startCal.getTime());
            if (datas.containsKey(key)) {
                weeklyDatas.put(key, datas.get(key));
            }
            startCal.add(Calendar.DATE, 1);
        }

        startCal.setTime(startDate.getTime());
        startCal.add(Calendar.DATE, -1);
        TimeSeries dataSeries = new TimeSeries(getString(R.string.weekly_average));
        double average = average(weeklyDatas.values());
        dataSeries.add(startCal.getTime(), average);
        startCal.add(Calendar.DATE, 8);
        dataSeries.add(startCal.getTime(), average);

        return dataSeries;
    }

    private XYSeriesRenderer createAverageRenderer() {
        XYSeriesRenderer averageRenderer = new XYSeriesRenderer();
        averageRenderer.setColor(activity.getResources().getColor(R.color.average_line));
        // Arguments are cap, join, miter limit, then an on/off pattern of 2 and 8 with phase 1,
        // which draws a dotted line.
        BasicStroke pathEffect = new BasicStroke(Paint.Cap.ROUND, Paint.Join.BEVEL, 5, new float[]{2, 8}, 1);
        averageRenderer.setStroke(pathEffect);
        averageRenderer.setLineWidth(DensityUtil.dpToPx(activity, 2));
        return averageRenderer;
    }

    private ChartConfig buildWeekSeries(HashMap<String, Double> datas) {
        ChartConfig seekSeries = new ChartConfig();
        TimeSeries averageDataSeries = buildWeekDataSeries(datas);
        seekSeries.setDataSeries(averageDataSeries);
        XYSeriesRenderer averageRenderer = createWeekAverageRenderer();
        seekSeries.setRenderer(averageRenderer);
        return seekSeries;
    }

    /**
     * Plots a rolling 7-day mean for each shown day up to today, sliding one window total rather
     * than summing seven days per point.
     */
    private TimeSeries buildWeekDataSeries(HashMap<String, Double> datas) {
        Calendar endDate = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        endDate.setTime(startDate.getTime());
        // Sums the 6 days before startDate, the part of the first window that lies outside the
        // shown week.
        double previous = 0;

        for (int i = 0; i < 6; i++) {
            endDate.add(Calendar.DATE, -1);
            String dateString = sdf.format(endDate.getTime());
            if (datas.containsKey(dateString)) {
                double value = datas.get(dateString);
                previous += value;
            }
        }

        TimeSeries dataSeries = new TimeSeries(getString(R.string.drink_water));
        double currentTotal = previous;
        endDate.setTime(startDate.getTime());
        Calendar now = Calendar.getInstance();
        Date nowDate = now.getTime();

        // Each pass adds the current day, plots currentTotal / 7, then subtracts the oldest day of
        // the window. The divisor is always 7, so missing days count as zero. With 70 on each
        // earlier day and 140 on startDate, the first point is (420 + 140) / 7 = 80.
        for (int i = 0; i < 7; i++) {
            // compute current total
            String dateString = sdf.format(endDate.getTime());
            if (datas.containsKey(dateString)) {
                double value = datas.get(dateString);
                currentTotal += value;
            }

            // add first week
            dataSeries.add(endDate.getTime(), currentTotal / 7);

            // Six days back from the plotted day is the oldest day of its window; the +7 after the
            // subtraction reaches the next day to plot.
            endDate.add(Calendar.DATE, -6);
            dateString = sdf.format(endDate.getTime());

            if (datas.containsKey(dateString)) {
                double value = datas.get(dateString);
                currentTotal -= value;
            }
            endDate.add(Calendar.DATE, 7);

            // break when end date is after now
            if (endDate.getTime().after(nowDate)) {
                break;
            }
        }

        return dataSeries;
    }

    private XYSeriesRenderer createWeekAverageRenderer() {
        XYSeriesRenderer averageRenderer = new XYSeriesRenderer();
        averageRenderer.setColor(activity.getResources().getColor(R.color.week_average_line));
        averageRenderer.setLineWidth(DensityUtil.dpToPx(activity, 3));
        return averageRenderer;
    }

    /**
     * A solid line with filled circles for runs of consecutive days; createDrinkRenderer adds a
     * dashed stroke and uses 2dp instead of 3dp.
     */
    private XYSeriesRenderer createDotRenderer() {
        XYSeriesRenderer dotRenderer = new XYSeriesRenderer();
        dotRenderer.setColor(activity.getResources().getColor(R.color.water_line));
        dotRenderer.setPointStyle(PointStyle.CIRCLE);
        dotRenderer.setFillPoints(true);
        dotRenderer.setLineWidth(DensityUtil.dpToPx(activity, 3));
        return dotRenderer;
    }

    /**
     * Splits the shown days up to today into series. Runs of two or more consecutive days with
     * data go into daySeries and are drawn solid. timeSeries collects dashed links from the last
     * point before a gap to the first point after it. prevCount counts the current run, lastEmpty
     * marks a gap already handled, and preDate/preAmount hold the last point with data. For days D
     * D E D the result is a solid series on days 0-1 and a dashed one from day 1 to day 3.
     */
    private List<ChartConfig> buildDrinkSeries(HashMap<String, Double> datas) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        List<ChartConfig> ret = new ArrayList<ChartConfig>();

        TimeSeries timeSeries = new TimeSeries(getActivity().getString(R.string.drink));
        TimeSeries daySeries = new TimeSeries(getActivity().getString(R.string.drink));
        Date preDate = null;
        double preAmount = 0;
        boolean lastEmpty = false;
        int prevCount = 0;

        for (int i = 0; i < 7; i++) {
            // time series
            if (startCal.getTime().after(Calendar.getInstance().getTime())) {
                // only draw previous data, not draw future series
                break;
            }

            String dateString = sdf.format(startCal.getTime());
            if (!datas.containsKey(dateString)) {
                if (!lastEmpty && prevCount > 0) {  // 有间隔，不能直接连线
                    // timeSeries is null when a run has handed it to ret, so a new one starts the
                    // dashed link at the last point before this gap.
                    if (timeSeries == null) {
                        timeSeries = new TimeSeries(getActivity().getString(R.string.drink));
                    }
                    // first empty after data, to finish line series, turn to a scatter series
                    timeSeries.add(preDate, preAmount);
                    // A run of two or more days ends here, so its daySeries goes into ret as a
                    // solid series.
                    if (prevCount >= 2) {
                        ChartConfig dotSeries = new ChartConfig();
                        dotSeries.setDataSeries(daySeries);
                        XYSeriesRenderer dotRenderer = createDotRenderer();
                        dotSeries.setRenderer(dotRenderer);
                        ret.add(dotSeries);
                        daySeries = null;  // NOTE: don't new series until need it.
                    }
                    // Further empty days add nothing until data appears again; the next two-day
                    // run reads this flag to close the dashed series.
                    lastEmpty = true;
                }
                // Any empty day ends the current run.
                prevCount = 0;
            } else {
                double amount = datas.get(dateString);
                Date date = startCal.getTime();

                prevCount++;
                // A run's first day goes into timeSeries, so a dashed link from before a gap ends
                // on it. If no link needs it, it stays the only point there.
                if (prevCount == 1) {
                    timeSeries.add(date, amount);
                    preDate = date;
                    preAmount = amount;
                } else if (prevCount == 2) {
                    if (timeSeries != null && timeSeries.getItemCount() == 1) {  // todo not sure below logic, handle only 1 point series
                        // The single point is this run's first day, which now belongs to
                        // daySeries, so it is removed from the dashed series.
                        timeSeries.clear();
                    }

                    if (lastEmpty) {
                        // new line series start, add previous line series, and create a new series
                        lastEmpty = false;
                        ChartConfig lineSeries = new ChartConfig();
                        lineSeries.setDataSeries(timeSeries);
                        XYSeriesRenderer renderer = createDrinkRenderer();
                        lineSeries.setRenderer(renderer);
                        ret.add(lineSeries);
                        // Released so a later gap builds a fresh timeSeries instead of extending
                        // the one already in ret.
                        timeSeries = null;
                    }

                    if (daySeries == null) {
                        daySeries = new TimeSeries(getActivity().getString(R.string.drink));
                    }
                    // The run's first day is copied from preDate/preAmount, so the solid series
                    // starts where the dashed link ended.
                    daySeries.add(preDate, preAmount);
                    daySeries.add(date, amount);
                    preDate = date;
                    preAmount = amount;
                } else  {
                    // Third and later days extend daySeries, which the second day has already
                    // ensured exists.
                    daySeries.add(date, amount);
                    preDate = date;
                    preAmount = amount;
                }
            }

            startCal.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Leftover timeSeries: a dashed link after the last gap, or a lone day with data not
        // followed by a second day.
        if (timeSeries != null && timeSeries.getItemCount() > 0) {
            ChartConfig lineSeries = new ChartConfig();
            lineSeries.setDataSeries(timeSeries);
            XYSeriesRenderer renderer = createDrinkRenderer();
            lineSeries.setRenderer(renderer);
            ret.add(lineSeries);
        }

        // A run still open when the week or today ends has not been added yet.
        if (daySeries != null && daySeries.getItemCount() > 0) {
            ChartConfig scatterSeries = new ChartConfig();
            scatterSeries.setDataSeries(daySeries);
            XYSeriesRenderer dotRenderer = createDotRenderer();
            scatterSeries.setRenderer(dotRenderer);
            ret.add(scatterSeries);
        }

        return ret;
    }

    private XYSeriesRenderer createDrinkRenderer() {
        XYSeriesRenderer dotRenderer = new XYSeriesRenderer();
        dotRenderer.setColor(activity.getResources().getColor(R.color.water_line));
        dotRenderer.setPointStyle(PointStyle.CIRCLE);
        dotRenderer.setFillPoints(true);
        BasicStroke pathEffect = new BasicStroke(Paint.Cap.ROUND, Paint.Join.BEVEL, 5, new float[]{2, 8}, 1);
        dotRenderer.setStroke(pathEffect);
        dotRenderer.setLineWidth(DensityUtil.dpToPx(activity, 2));
        return dotRenderer;
    }

    /**
     * One point at today's midnight, holding today's value from datas, or 0 when datas has no key
     * for today.
     */
    private ChartConfig buildTodaySeries(HashMap<String, Double> datas) {
        ChartConfig series = new ChartConfig();
        TimeSeries todayDataSeries = buildTodayDataSeries(datas);
        series.setDataSeries(todayDataSeries);
        XYSeriesRenderer todayRenderer = createTodayRenderer();
        series.setRenderer(todayRenderer);
        return series;
    }

    private TimeSeries buildTodayDataSeries(HashMap<String, Double> datas) {
        Calendar now = Calendar.getInstance();
        // Midnight keeps the key and the x position on the same day grid as the other series.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        TimeSeries dataSeries = new TimeSeries(getActivity().getString(R.string.drink));
        String key = sdf.format(now.getTime());
        if (!datas.containsKey(key)) {
            dataSeries.add(now.getTime(), 0);
        } else {
            double value = datas.get(key);
            dataSeries.add(now.getTime(), value);
        }

        return dataSeries;
    }

    /**
     * Draws a circle with a 3dp point stroke; no line width is set, unlike the other renderers.
     */
    private XYSeriesRenderer createTodayRenderer() {
        XYSeriesRenderer todayRenderer = new XYSeriesRenderer();
        todayRenderer.setColor(activity.getResources().getColor(R.color.water_line));
        todayRenderer.setPointStyle(PointStyle.CIRCLE);
        todayRenderer.setPointStrokeWidth((float) DensityUtil.dpToPx(activity, 3));
        return todayRenderer;
    }
}
