/*
 * Charts one calendar year of stored body weights as a line, with an optional flat yearly-average
 * line and a hollow marker on today's point, and lets the user enter a new weight. The year on
 * show lives in the calendar field: the action-bar arrows shift it, and drawChart rebuilds every
 * layer from the database for that year. A saved weight goes through WeightDialog, then
 * recordWeight. That method stores the weight and redraws the chart. When the date is today, it
 * may also copy the weight to the next day, refresh widgets and reminders, and start a Google Fit
 * sync. A local broadcast receiver, registered in onResume and dropped in onStop, resumes that
 * sync once a Fit connect callback reports success.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.chart.WeightChartBuilder;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.dialog.UnitsDialog;
import com.seltavio.drinkwaterpro.dialog.WeightDialog;
import com.seltavio.drinkwaterpro.intake.FitnessConnector;
import com.seltavio.drinkwaterpro.model.ChartConfig;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.util.Actions;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.DecimalCompare;
import com.seltavio.drinkwaterpro.util.DensityUtil;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;
import com.seltavio.drinkwaterpro.util.UnitConversions;
import com.seltavio.drinkwaterpro.util.WearSync;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;

public class WeightChartFragment extends BaseFragment {
    private TextView heaviestText;
    private TextView currentText;
    private TextView lightestText;
    private LinearLayout chartWrapper;
    private TextView yearText;
    private ImageView nextButton;
    private FloatingActionButton updateButton;
    private RelativeLayout chartLegend;
    private CheckBox annualCheckBox;
    /**
     * Created lazily by showSettingMenu and set back to null by dismissSettingMenu, so each fresh
     * opening inflates a new menu view and rebinds annualCheckBox.
     */
    private PopupWindow settingPopup;

    /**
     * Only its YEAR field is read or changed, so any instant within the charted year will do; it
     * starts at the current moment.
     */
    private Calendar calendar;
    /**
     * Layers handed to the chart builder, cleared and refilled by every drawChart in the order:
     * average (optional), weight, today (optional).
     */
    private List<ChartConfig> weightList = new ArrayList<>();
    private Preferences settings;
    /**
     * Null while not registered; registerFitReceiver and unregisterFitReceiver use the null check
     * to avoid registering twice or unregistering twice.
     */
    private BroadcastReceiver weightReceiver;

    @Override
    protected int getLayoutId() {
        return R.layout.weight_chart;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the base class reports that the view failed, nothing is set up and settings and
        // calendar stay null, which is why onResume and onStop make the same check.
        if (!viewCreateFailed) {
            settings = new Preferences(getActivity());
            calendar = Calendar.getInstance(Locale.getDefault());
            // Views must be bound before drawChart, which writes into chartWrapper and the three
            // summary text views.
            bindViews();
            drawChart();
            // Requested last because onCreateOptionsMenu reads calendar to fill the year label, so
            // calendar must already exist.
            setHasOptionsMenu(true);
        }
    }

    private void bindViews() {
        chartWrapper = (LinearLayout) getView().findViewById(R.id.chart_wrapper);
        heaviestText = (TextView) getView().findViewById(R.id.heaviest_text);
        currentText = (TextView) getView().findViewById(R.id.current_text);
        lightestText = (TextView) getView().findViewById(R.id.lightest_text);
        chartLegend = (RelativeLayout) getView().findViewById(R.id.chart_legend);
        chartLegend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingMenu();
            }
        });
        updateButton = (FloatingActionButton) getView().findViewById(R.id.update_weight_button);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Weight", "WeightChart", "Tap", 0l);
                updateWeight();
            }
        });
    }

    /**
     * Returns at once when detached; the Fit sync flag is passed in, but the dialog's Fit toggle
     * is hidden below, so the user cannot change it here.
     */
    public void updateWeight() {
        if (getActivity() == null) return;
        boolean isFitSync = settings.getBoolean("SyncWithFit", false);
        WeightDialog dialog = new WeightDialog(getActivity(), isFitSync, true,
                new WeightDialog.WeightDialogListener() {
                    @Override
                    public void onWeightSaved(final WeightRecord wr) {
                        String page = "History";
                        // The page label only tags the analytics event and log line: "Today" when
                        // the saved date equals the current date, otherwise "History".
                        if (wr.getDate().equals(settings.getCurrentDate())) page = "Today";

                        GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "UpdateWeightResult",
                                "Updated", page, 0l);
                        TrackerLog.getInstance(getContext()).logToService("Change weight of "
                                + wr.getDate() + "(" + page + ")" + " to:" + wr.getWeight());

                        // The target's weight capacity is set from the new weight before the
                        // record is handed to computeCapacity.
                        wr.getTarget().setWeightCapacity(UnitConversions.weightToCapacity(wr.getWeight()));
                        ReminderHelper.computeCapacity(wr, getActivity());

                        // Both branches record the weight; only a save for the switched date also
                        // stores the record as the adjustment water first.
                        if (wr.getDate().equals(settings.getSwitchedDate())) {
                            settings.setAdjustmentWater(wr);
                            recordWeight(wr);
                        } else {
                            recordWeight(wr);
                        }
                    }

                    @Override
                    public void onUnitChooserRequested() {
                        // Choosing units closes this weight entry as cancelled; the units dialog
                        // then reopens the weight dialog once units change.
                        GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "UpdateWeightResult",
                                "Cancelled", "", 0l);
                        showUnitDialog();
                    }

                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onFitSyncToggled(boolean isChecked) {

                    }
                });
        dialog.setFitSyncVisible(false);
        trackDialog(dialog);
    }

    public void showUnitDialog() {
        if (getActivity() != null) {
            Log.e("DayFragment", "showUnitDialog");
            UnitsDialog dialog = new UnitsDialog(getActivity(), new UnitsDialog.UnitsDialogListener() {
                @Override
                public void onUnitsChanged() {
                    // open another enter weight dialog
                    updateWeight();
                    // Redrawn so the chart and summaries show values in the newly chosen unit, and
                    // reminders are rescheduled to match.
                    refreshChart();
                    scheduleReminders();
                }
            });
            dialog.setTitle(getString(R.string.choose_unit));
            trackDialog(dialog);
        }
    }

    /**
     * Stores the weight, redraws the chart, and for today's date runs the follow-up steps below.
     */
    private void recordWeight(WeightRecord wr) {
        // Read before the save, so lastWeight holds today's weight as it was before this change;
        // both comparisons below depend on that.
        WeightRecord lastWeight = settings.getWeightForDate(settings.getCurrentDate());
        WaterDBManager.getInstance().saveWeight(getActivity(), wr);
        refreshChart();
        if (wr.getDate().equals(settings.getCurrentDate())) {
            // 如果修改的是今天。
            String nextDate = DateFormatUtil.getNextDate(getActivity(), settings.getCurrentDate());
            // 如果下一个有记录，并且下一天的记录和今天相等，那么自动记录下一天
            List<WeightRecord> nextWeights = WaterDBManager.getInstance().getWeightsAfter(getActivity(), settings.getCurrentDate());
            // The forward copy applies only when exactly one record lies after today, it is dated
            // the next day, and it matches the old weight to 2 decimals. Example: today 70.00
            // changed to 71.5 with tomorrow at 70.00, so tomorrow also becomes 71.5; with tomorrow
            // at 69.8 it is left alone.
            if (nextWeights != null && nextWeights.size() == 1) {
                WeightRecord record = nextWeights.get(0);
                if (record.getDate().equals(nextDate)) {
                    // 下一天有record
                    if (DecimalCompare.compareDoublesScaled(record.getWeight(), lastWeight.getWeight(), 2) == 0) {
                        // weight相等
                        wr.setDate(nextDate);
                        // The same record object is saved under the next date, and its date is
                        // then restored so the caller's record again carries today's date.
                        WaterDBManager.getInstance().saveWeight(getActivity(), wr);
                        wr.setDate(settings.getCurrentDate());
                    }
                }
            }

            WearSync.sendWidgetUpdate(getContext());
            scheduleReminders();

            // Compared at 6 decimal places, so only a real change triggers the S Health write and
            // the Fit check; re-saving the same value does neither.
            if (DecimalCompare.compareDoublesScaled(lastWeight.getWeight(), wr.getWeight(), 6) != 0) {
                //如果与之前的Weight不一样
                WearSync.writeWeightToSHealth(getContext());
                checkFitSync();
            }

        }
    }

    /**
     * When Fit sync is off, the host activity is asked to offer it, which requires the host to be
     * a SplashActivity; otherwise syncToFit runs.
     */
    private void checkFitSync() {
        if (!Preferences.getInstance(getActivity()).getBoolean("SyncWithFit", false)) {
            ((SplashActivity) getActivity()).askGoogleFitSync();
        } else {
            syncToFit();
        }
    }

    /**
     * Also called from the Fit connect callback. Nothing happens unless sync-to-Fit is on and
     * today's weight differs, to 2 decimals, from the weight last synced. It syncs directly when
     * "always" is set and asks the user otherwise.
     */
    private void syncToFit() {
        if (settings.isSyncToFit()) {
            WeightRecord wr = settings.getWeightForDate(settings.getCurrentDate());
            if (DecimalCompare.compareDoublesScaled(wr.getWeight(), settings.getWeightSyncWithFit(), 2) != 0) {
                if (settings.isAlwaysSyncToFit()) {
                    FitnessConnector connector = FitnessConnector.getInstance();
                    connector.connect(getActivity()).sync(true);
                } else {
                    showFitSyncDialog();
                }
            }
        }
    }

    private void showFitSyncDialog() {
        WeightRecord wr = settings.getWeightForDate(settings.getCurrentDate());

        // Stored weights are treated as kilograms: shown as-is for kg and converted to pounds for
        // any other unit, then formatted to one decimal with the unit label appended.
        String unit = settings.getWeightUnit().equalsIgnoreCase("kg") ? getContext().getString(R.string.kg) :
                getContext().getString(R.string.lbs);
        double weight = settings.getWeightUnit().equalsIgnoreCase("kg") ? wr.getWeight() :
                UnitConversions.kgToLb(wr.getWeight());
        String weightTxt = NumberFormatter.formatOneDecimal("" + weight) + unit;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_googlefit);
        builder.setTitle(R.string.sync_weight_to_fit);
        builder.setMessage(getString(R.string.sync_weight_to_fit_msg, weightTxt));
        // "Just once" syncs without changing any preference, so the next change asks again.
        builder.setPositiveButton(R.string.just_once, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GoogleAnalyticsHelper.sendEvent(getActivity(), "GoogleFitSync", "SyncToFit", "JustOnce");
                FitnessConnector connector = FitnessConnector.getInstance();
                connector.connect(getActivity()).sync(true);
            }
        });
        // "No" clears both flags, so later calls to syncToFit return at once without asking.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GoogleAnalyticsHelper.sendEvent(getActivity(), "GoogleFitSync", "SyncToFit", "No");
                settings.setAlwaysSyncToFit(false);
                settings.setSyncToFit(false);
            }
        });
        // "Always" stores the flag before syncing, so later changes skip this dialog and sync
        // directly.
        builder.setNeutralButton(R.string.always, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GoogleAnalyticsHelper.sendEvent(getActivity(), "GoogleFitSync", "SyncToFit", "Always");
                settings.setAlwaysSyncToFit(true);
                FitnessConnector connector = FitnessConnector.getInstance();
                connector.connect(getActivity()).sync(true);
            }
        });
        // Not cancelable, so the dialog closes only through one of the three choices.
        builder.setCancelable(false);
        trackDialog(builder.create());
    }

    /**
     * Reminders are rebuilt through the boot broadcast only when smart reminders or mode-one
     * reminders are enabled.
     */
    private void scheduleReminders() {
        if (settings.isSmartReminder() || settings.isTodayReminderModeOne()) {
            NotificationScheduler.sendBootBroadcast(getActivity());
        }
    }

    private void registerFitReceiver() {
        if (weightReceiver == null) {
            weightReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) return;
                    try {
                        String extraPartner = intent.getStringExtra(Actions.extraPartner);
                        // Only callbacks tagged with the Google Fit package are handled;
                        // broadcasts from other partners are ignored.
                        if (Actions.FitnessPackages.googleFitPackage.equals(extraPartner)) {
                            TrackerLog.getInstance(context).logToService("Receive fitness connect callback.");
                            // Syncs only when the Fit connect callback carries a result extra that
                            // is true.
                            if (intent.hasExtra(Actions.extraPartnerConnectResult)) {
                                TrackerLog.getInstance(context).logToService("Receive fitness connect callback:syncToFit");
                                boolean result = intent.getBooleanExtra(Actions.extraPartnerConnectResult, false);
                                if (result) {
                                    syncToFit();
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            };
            // Registered with LocalBroadcastManager, so only intents sent through the same
            // in-process manager with the partner-connect action reach it.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(weightReceiver, new IntentFilter(Actions.partnerConnectAction));
        }
    }

    private void unregisterFitReceiver() {
        if (weightReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(weightReceiver);
            weightReceiver = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsHelper.sendScreenViewWithDebug(getActivity(), "Home(WeightChart)");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The popup is closed on pause so it is not left attached while the fragment is off
        // screen.
        dismissSettingMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!viewCreateFailed) {
            // Registration happens on resume and removal on stop; the null guard in
            // registerFitReceiver stops a second resume without a stop from registering twice.
            registerFitReceiver();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!viewCreateFailed) {
            unregisterFitReceiver();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.weight_report));
            inflater.inflate(R.menu.chart_menu, menu);

            // The year switcher is the action view of the year_change menu item; its arrows and
            // label are looked up inside that view.
            View v = MenuItemCompat.getActionView(menu.findItem(R.id.year_change));
            LinearLayout yearMenu = (LinearLayout) v.findViewById(R.id.year_layout);
            ImageView prevButton = (ImageView) yearMenu.findViewById(R.id.pre_btn);
            yearText = (TextView) yearMenu.findViewById(R.id.year_text);

            // Auto-mirroring needs API 19, so on older versions the arrow images keep their
            // direction in right-to-left layouts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                prevButton.getDrawable().setAutoMirrored(true);
            }
            yearText.setText(calendar.get(Calendar.YEAR) + "");
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previousYear();
                }
            });
            nextButton = (ImageView) yearMenu.findViewById(R.id.next_btn);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                nextButton.getDrawable().setAutoMirrored(true);
            }
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextYear();
                }
            });
        }
    }

    /**
     * The reference is cleared even when the popup was not showing, so the next showSettingMenu
     * always builds a new popup.
     */
    public void dismissSettingMenu() {
        if (settingPopup != null && settingPopup.isShowing()) {
            settingPopup.dismiss();
        }
        settingPopup = null;
    }

    /**
     * Does nothing while the popup is already showing.
     */
    public void showSettingMenu() {
        if (settingPopup == null || !settingPopup.isShowing()) {
            if (settingPopup == null) {
                settingPopup = new PopupWindow(getActivity());
                // A transparent background drawable is set, which older PopupWindow versions need
                // for outside touches to close the popup.
                settingPopup.setBackgroundDrawable(new ColorDrawable(0));
                settingPopup.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
                settingPopup.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
                View settingView = LayoutInflater.from(getActivity()).inflate(R.layout.chart_setting_menu, null);
                settingPopup.setContentView(settingView);

                RelativeLayout annualToggle = (RelativeLayout) settingView.findViewById(R.id.annual_toogle);
                annualCheckBox = (CheckBox) settingView.findViewById(R.id.annual_checkbox);
                // The stored flag defaults to true, so the average line shows until the user turns
                // it off.
                annualCheckBox.setChecked(Preferences.getInstance(getActivity()).getBoolean("ShowWeightAnnual", true));
                annualToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleAnnualLegend();
                    }
                });

                // This chart offers only the annual-average option, so the week toggle and its
                // divider are hidden.
                RelativeLayout weekToggle = (RelativeLayout) settingView.findViewById(R.id.week_toogle);
                weekToggle.setVisibility(View.GONE);
                ImageView menuDivider = (ImageView) settingView.findViewById(R.id.menu_divider);
                menuDivider.setVisibility(View.GONE);

                settingPopup.setOutsideTouchable(true);
            }

            // The popup is shown non-focusable and then made focusable; a focus change on a
            // showing popup takes effect only through update(), hence the call after it.
            settingPopup.setFocusable(false);
            settingPopup.showAsDropDown(chartLegend, chartLegend.getWidth() - settingPopup.getWidth(), 0);
            settingPopup.setFocusable(true);
            settingPopup.update();
        }
    }

    /**
     * Closes the menu, flips the stored flag and redraws. With no stored value the read gives
     * true, so the first toggle stores false and hides the average line.
     */
    protected void toggleAnnualLegend() {
        dismissSettingMenu();
        boolean isShowAnnal = !Preferences.getInstance(getActivity()).getBoolean("ShowWeightAnnual", true);
        Preferences.getInstance(getActivity()).setBoolean("ShowWeightAnnual", isShowAnnal);
        annualCheckBox.setChecked(isShowAnnal);

        // The event labels differ per direction: "Show" when turned on, "HideAnnual" when turned
        // off.
        GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "WeightChart", isShowAnnal ? "Show" : "HideAnnual", 0l);
        refreshChart();
    }

    /**
     * Legend visibility and chart layers both read the same ShowWeightAnnual preference, so they
     * change together.
     */
    private void refreshChart() {
        updateAnnualLegend();
        drawChart();
    }

    private void updateAnnualLegend() {
        ImageView legendIcon = (ImageView) getView().findViewById(R.id.annual_legend_image);
        TextView legendText = (TextView) getView().findViewById(R.id.annual_legend_textView);

        boolean isShow = Preferences.getInstance(getActivity()).getBoolean("ShowWeightAnnual", true);
        if (isShow) {
            legendIcon.setVisibility(View.VISIBLE);
            legendText.setVisibility(View.VISIBLE);
        } else {
            legendIcon.setVisibility(View.GONE);
            legendText.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the chart from scratch for the charted year and refreshes the heaviest, current and
     * lightest labels.
     */
    private void drawChart() {
        weightList.clear();

        List<WeightRecord> weights = WaterDBManager.getInstance().getWeightsByYear(getActivity(), calendar.get(Calendar.YEAR) + "");

        // A null result from the database is treated as a year with no records.
        if (weights == null) weights = new ArrayList<>();

        final HashMap<String, Double> weightValues = new HashMap<>();
        // Values are converted to the display unit and keyed by date string; if two records share
        // a date, the later one in the list replaces the earlier.
        for (WeightRecord record : weights) {
            double weightValue;
            if ("KG".equalsIgnoreCase(settings.getWeightUnit())) {
                weightValue = Double.valueOf(record.getWeight());
            } else {
                weightValue = UnitConversions.kgToLb(Double.valueOf(record.getWeight()));
            }
            weightValues.put(record.getDate(), weightValue);
        }

        boolean isShowAnnal = Preferences.getInstance(getActivity()).getBoolean("ShowWeightAnnual", true);
        if (isShowAnnal) {
            weightList.add(createAverageLayer(weightValues));
        }
        ChartConfig weightConfig = createWeightLayer(weightValues);
        weightList.add(weightConfig);
        // The today marker is added only while the shown year is the actual current year.
        if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            weightList.add(createTodayLayer(weightValues));
        }

        chartWrapper.removeAllViews();
        final GraphicalView chart = new WeightChartBuilder(getActivity()).buildChart(weightList, this.calendar);
        // Until the user first pans a chart, a one-shot listener waits. On the first pan it
        // removes itself, stores ChartSlide and hides the slide hint. Once the flag is stored,
        // every later draw hides the hint at once.
        if (!Preferences.getInstance(activity).getBoolean("ChartSlide", false)) {
            // hide the slide hint once the user has panned the chart
            chart.addPanListener(new PanListener() {

                @Override
                public void panApplied() {
                    chart.removePanListener(this);
                    Preferences.getInstance(activity).setBoolean("ChartSlide", true);
                    hideSlideInfo();
                }


            });
        } else {
            hideSlideInfo();
        }
        chartWrapper.addView(chart);

        // The current-weight label always shows today's weight, whichever year is charted.
        double currentWeight = settings.getWeightForDate(settings.getCurrentDate()).getWeight();
        if (settings.getWeightUnit().equalsIgnoreCase("LBS")) {
            currentWeight = UnitConversions.kgToLb(currentWeight);
        }

        String unit;
        if (settings.getWeightUnit().equalsIgnoreCase("kg")) {
            unit = getString(R.string.kg);
        } else {
            unit = getString(R.string.lbs);
        }
        // Heaviest and lightest come from the weight layer only, so the average and today points
        // never affect them. An empty year shows "0.0" with no unit.
        if (weightConfig.getDataSeries().getItemCount() > 0) {
            heaviestText.setText(NumberFormatter.formatOneDecimal(weightConfig.getDataSeries().getMaxY() + "") + unit);
            lightestText.setText(NumberFormatter.formatOneDecimal(weightConfig.getDataSeries().getMinY() + "") + unit);
        } else {
            heaviestText.setText("0.0");
            lightestText.setText("0.0");
        }
        currentText.setText(NumberFormatter.formatOneDecimal(currentWeight + "") + unit);
    }

    private void hideSlideInfo() {
        TextView slideInfo = ((TextView) getView().findViewById(R.id.slide_info));
        slideInfo.setVisibility(View.GONE);
    }

    /**
     * Returns midnight on the first day of the given year: month and day-of-year are reset, then
     * the year is set, and the time fields are cleared.
     */
    private Calendar startOfYear(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private ChartConfig createWeightLayer(HashMap<String, Double> weightValues) {
        ChartConfig layer = new ChartConfig();
        layer.setDataSeries(createWeightDataSeries(weightValues));
        layer.setRenderer(createWeightRenderer());
        return layer;
    }

    /**
     * Keys are parsed as yyyy-MM-dd; a key that fails to parse is skipped after its stack trace is
     * printed, and the other points are still added.
     */
    private TimeSeries createWeightDataSeries(HashMap<String, Double> weightValues) {
        SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale
                .getDefault());
        TimeSeries series = new TimeSeries(getActivity().getString(R.string.weight));
        for (Map.Entry<String, Double> entry : weightValues.entrySet()) {
            try {
                Date date = simpleFormatter.parse(entry.getKey());
                series.add(date, entry.getValue());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return series;
    }

    /**
     * Filled circles on a 3dp line, converted to pixels for the screen density.
     */
    private XYSeriesRenderer createWeightRenderer() {
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(activity.getResources().getColor(R.color.weight_line));
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.setFillPoints(true);
        renderer.setLineWidth(DensityUtil.dpToPx(activity, 3.0f));
        return renderer;
    }

    private ChartConfig createAverageLayer(HashMap<String, Double> weightValues) {
        ChartConfig layer = new ChartConfig();
        layer.setDataSeries(createAverageDataSeries(weightValues));
        layer.setRenderer(createAverageRenderer());
        return layer;
    }

    /**
     * Plain mean over all values; for example 70 and 72 give 71. An empty map returns 0.0 instead
     * of dividing zero by zero.
     */
    private double calculateAverage(HashMap<String, Double> count) {
        double total = 0;
        double num = 0;
        for (Double weight : count.values()) {
            num++;
            total += weight;
        }
        if (num == 0) return 0.0;
        return total / num;
    }

    /**
     * Draws the average as a flat line across the whole year. It uses 13 points: the first day of
     * each of the 12 months plus the first day of the following year.
     */
    private TimeSeries createAverageDataSeries(HashMap<String, Double> weightValues) {
        double averageValue = calculateAverage(weightValues);

        TimeSeries series = new TimeSeries(
                getActivity().getString(R.string.average));
        // A local Calendar shadows the field, so stepping months here leaves the charted year
        // untouched.
        Calendar calendar = startOfYear(this.calendar.get(Calendar.YEAR));

        for (int i = 0; i < 12; i++) {
            series.add(calendar.getTime(), averageValue);
            calendar.add(Calendar.MONTH, 1);
        }
        series.add(calendar.getTime(), averageValue);
        return series;
    }

    private XYSeriesRenderer createAverageRenderer() {
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(
                activity.getResources().getColor(R.color.weight_year_average_line));
        renderer.setPointStyle(PointStyle.DIAMOND);
        renderer.setFillPoints(true);
        renderer.setLineWidth(DensityUtil.dpToPx(activity, 3.0f));
        return renderer;
    }

    /**
     * Moving back from the current year makes the next arrow visible again, then the chart is
     * redrawn for the earlier year.
     */
    private void previousYear() {
        calendar.add(Calendar.YEAR, -1);
        yearText.setText(calendar.get(Calendar.YEAR) + "");
        if (calendar.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
            nextButton.setVisibility(View.VISIBLE);
        }
        drawChart();
    }

    private ChartConfig createTodayLayer(HashMap<String, Double> weightValues) {
        ChartConfig layer = new ChartConfig();
        layer.setDataSeries(createTodayDataSeries(weightValues));
        layer.setRenderer(createTodayRenderer());
        return layer;
    }

    /**
     * Holds at most one point: today's value, found by formatting the current date the same way
     * the map keys are written. It stays empty when today has no record.
     */
    private TimeSeries createTodayDataSeries(HashMap<String, Double> weightValues) {
        SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale
                .getDefault());
        TimeSeries series = new TimeSeries(getActivity().getString(R.string.weight));
        try {
            String currentDate = simpleFormatter.format(Calendar.getInstance().getTime());
            if (weightValues.containsKey(currentDate)) {
                Date date = simpleFormatter.parse(currentDate);
                series.add(date, weightValues.get(currentDate));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return series;
    }

    /**
     * A hollow circle with a wider stroke, drawn over the filled point of the weight line so that
     * today's entry stands out.
     */
    private XYSeriesRenderer createTodayRenderer() {
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(activity.getResources().getColor(R.color.weight_today));
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.setFillPoints(false);
        renderer.setLineWidth(DensityUtil.dpToPx(activity, 5.0f));
        renderer.setPointStrokeWidth((float) DensityUtil.dpToPx(activity, 2.0f));
        return renderer;
    }

    /**
     * The next arrow is hidden once the current year is reached, so the user cannot step past it.
     * INVISIBLE keeps its space, so the year label does not shift.
     */
    private void nextYear() {
        calendar.add(Calendar.YEAR, 1);
        yearText.setText(calendar.get(Calendar.YEAR) + "");
        if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            nextButton.setVisibility(View.INVISIBLE);
        }
        drawChart();
    }
}
