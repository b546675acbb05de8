/*
 * Shows the drink records of one selected day as a grid of cups under a progress bar toward the
 * daily water target. It also lets the user add, copy, retime, edit and delete cups, and change
 * weight, units and target inputs through a chain of dialogs. onActivityCreated builds settings
 * and views and refreshes once. onResume reloads only when the shared data-changed flag is set,
 * registers four local broadcast receivers and resumes dialogs; onDestroy unregisters the
 * receivers. Nearly every change to the data ends in refreshAll, which reloads the switched date's
 * records, updates the grid adapter, recomputes progress and clears the data-changed flag. The
 * pointer, the add cell, reminder times and device syncing apply only while the switched date
 * equals the current date.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seltavio.common.AppInfo;
import com.seltavio.common.DialogHelper;
import com.seltavio.common.ErrorDialog;
import com.seltavio.common.FragmentHelper;
import com.seltavio.common.TrackerLog;
import com.seltavio.analytics.EventRecord;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.adapter.CupGridAdapter;
import com.seltavio.drinkwaterpro.h.LaunchState;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.dialog.AdjustmentDialog;
import com.seltavio.drinkwaterpro.dialog.CapacityDialog;
import com.seltavio.drinkwaterpro.dialog.DrinkTargetDialog;
import com.seltavio.drinkwaterpro.dialog.GuideDoneDialog;
import com.seltavio.drinkwaterpro.dialog.RecordEditorDialog;
import com.seltavio.drinkwaterpro.dialog.ReminderInfoDialog;
import com.seltavio.drinkwaterpro.dialog.SimpleTimePickerDialog;
import com.seltavio.drinkwaterpro.dialog.SpinnerTimePickerDialog;
import com.seltavio.drinkwaterpro.dialog.UnitsDialog;
import com.seltavio.drinkwaterpro.dialog.WaterProgressDialog;
import com.seltavio.drinkwaterpro.dialog.WaterProgressDialog2;
import com.seltavio.drinkwaterpro.dialog.WeightDialog;
import com.seltavio.drinkwaterpro.intake.CupRecordManager;
import com.seltavio.drinkwaterpro.intake.FitnessConnector;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.model.CupRecordItem;
import com.seltavio.drinkwaterpro.model.DrinkRecord;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.settings.NotificationSettingActivity;
import com.seltavio.drinkwaterpro.util.Actions;
import com.seltavio.drinkwaterpro.util.AlarmRefresher;
import com.seltavio.drinkwaterpro.util.AutoStartTipManager;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.DecimalCompare;
import com.seltavio.drinkwaterpro.util.DensityUtil;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;
import com.seltavio.drinkwaterpro.util.SoundPlayer;
import com.seltavio.drinkwaterpro.util.UnitConversions;
import com.seltavio.drinkwaterpro.util.WearSync;
import com.seltavio.widget.BubbleTip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Must be hosted as a child of a WaterFragment, because updateParentCupView and notifyParentWater
 * cast getParentFragment() to that type. syncWeightIfNeeded also casts the activity to
 * SplashActivity.
 */
public class DayFragment extends Fragment {

    /**
     * Each ListView row holds several cups, getGridColumnCount of them. Because initCupGrid adds a
     * footer, getAdapter() returns a HeaderViewListAdapter wrapper and not the CupGridAdapter
     * itself.
     */
    private ListView cupGrid;
    /**
     * Records of the switched date, replaced on every loadCupList and never null once loaded. A
     * grid position equal to its size is the trailing cell after the last cup.
     */
    private List<CupRecordItem> cupList;
    private TextView drinkTargetText;
    /**
     * Set when the weight dialog is opened from the target dialog. The weight dialog's save and
     * cancel handlers then return to the target dialog, and saving a weight for the switched date
     * is left to the target dialog's OK button.
     */
    private boolean editingWeight;
    private ProgressBar drinkProgressBar;
    /**
     * Performs the inserts, updates and deletes of drink records; each caller runs refreshAll
     * right after it so the grid and progress match the stored data.
     */
    private CupRecordManager cupStore;
    /**
     * Marks how far through the day the clock is on the progress bar; updateProgress turns it red
     * when intake lags the clock.
     */
    private ImageView pointerImage;

    private boolean listenerEnabled = true;

    private FragmentHelper fragmentHost;
    private Preferences settings;
    private DialogHelper dialogManager;
    /**
     * Set when the layout fails to inflate. onActivityCreated, onResume, onPause and onDestroy
     * then skip all their work, because none of the views exist.
     */
    private boolean inflateFailed = false;

    /**
     * Each receiver is null while unregistered. The register methods skip a non-null receiver, so
     * repeated onResume calls never add a second copy, and the unregister methods set it back to
     * null.
     */
    private BroadcastReceiver nextReminderReceiver;
    private BroadcastReceiver fitnessReceiver;
    private BroadcastReceiver partnerReceiver;
    private BroadcastReceiver homeUpdateReceiver;

    /**
     * When false, showUpdateWeightDialog gives the weight dialog the update_your_weight title.
     */
    private boolean showWeightTitle;
    /**
     * The next alarm time, kept only while today is shown and null otherwise. A null value stops
     * the first-cup reminder bubble, and together with a passed day end it hides the add cell.
     */
    private Date nextReminderTime;
    /**
     * Non-null while a tip dialog or banner may be using it. The tip listeners clear it when the
     * dialog closes, and refreshReminderBanner checks it so a second first-run dialog is not
     * opened on top of one still showing.
     */
    private AutoStartTipManager autoStartTipManager;
    private CardView noReminderCard;
    /**
     * Time and capacity of the record as they were when its cup was tapped. RecordEditorDialog
     * changes the record object in place, so these copies are used to detect a real change and to
     * put the old values back on cancel.
     */
    private String selectedCupTime;
    private double selectedCupCapacity;
    /**
     * Decides where UnitsDialog returns after a unit change: true reopens the weight dialog, false
     * reopens the capacity dialog.
     */
    private boolean weightDialogCancelled = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These helpers need no views or activity state, so they are built here. settings is
        // created later in setupValues, after the activity exists.
        cupStore = new CupRecordManager();
        fragmentHost = new FragmentHelper(getChildFragmentManager());
        dialogManager = new DialogHelper();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // Inflation is guarded so a broken layout shows ErrorDialog instead of crashing. The
        // fragment then returns a null view and relies on inflateFailed to skip all later setup.
        try {
            view = inflater.inflate(R.layout.day_fragment, container, false);
        } catch(Exception e) {
            e.printStackTrace();
            inflateFailed = true;
            ErrorDialog errorDialog = new ErrorDialog(getActivity());
            errorDialog.show();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters here. settings must exist before checkGuideFinish and the refresh.
        // updateReminderTime must run before refreshAll, because shouldShowAddButton reads
        // nextReminderTime. scrollToLatestCup needs the cupList that refreshAll loads.
        if(!inflateFailed) {
            Log.e("DayFragment", "onActivityCreated");
            setupValues();
            initViews();
            checkGuideFinish();
            updateReminderTime();
            refreshAll();
            scrollToLatestCup();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!inflateFailed) {
            Log.e("DayFragment", "onResume");
            AppInfo.log("DayFrag/onResume");
            // refreshProgress runs on every resume even when no reload is needed, because the
            // day-progress pointer depends on the clock, which moved while the fragment was
            // paused.
            refreshIfNeeded();
            refreshProgress(); // Updates the target label and progress
            checkPendingReminder();
            // Receivers are registered here but removed only in onDestroy, so they stay registered
            // while the fragment is paused. Their isAdded checks and the null guards in the
            // register methods cover repeated resumes.
            registerReceivers();
            dialogManager.resume();
            refreshReminderBanner();
            refreshMondayTips();
        }
    }

    /**
     * Reads the data-changed flag through the shared Preferences instance and reloads everything
     * only when something outside this fragment has marked the data as changed; refreshAll clears
     * the flag again.
     */
    private void refreshIfNeeded() {
        Preferences p = Preferences.getInstance(getContext());
        if (p.isDataChanged()) {
            refreshAll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!inflateFailed) {
            Log.e("DayFragment", "onPause");
            AppInfo.log("DayFrag/onPause");
            dialogManager.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!inflateFailed) {
            unregisterReceivers();
        }
    }

    private void unregisterReceivers() {
        unregisterNextReminderReceiver();
        unregisterHomeUpdateReceiver();
        unregisterFitnessReceiver();
        unregisterPartnerReceiver();
    }

    private void registerReceivers() {
        registerFitnessReceiver();
        registerNextReminderReceiver();
        registerHomeUpdateReceiver();
        registerPartnerReceiver();
    }

    /**
     * Listens for partner-connect broadcasts. It acts only when the partner extra equals
     * Actions.FitnessPackages.googleFitPackage and the connect-result extra is true, and then it
     * tries to push today's weight. Any exception thrown while reading the extras is swallowed.
     */
    private void registerFitnessReceiver() {
        if (fitnessReceiver == null) {
            fitnessReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Local broadcasts can still arrive after the fragment is detached, and the
                    // handler needs getActivity() and settings, so it stops early in that case.
                    if (!isAdded()) {
                        return;
                    }
                    if (intent != null) {
                        try {
                            if (intent.hasExtra(Actions.extraPartner)) {
                                String partner = intent.getStringExtra(Actions.extraPartner);
                                if (Actions.FitnessPackages.googleFitPackage.equals(partner)) {
                                    TrackerLog.getInstance(context).logToService("Receive fitness connect callback.");
                                    if (intent.hasExtra(Actions.extraPartnerConnectResult)) {
                                        TrackerLog.getInstance(context).logToService("Receive fitness connect callback:syncToFit");
                                        boolean syncToFit = intent.getBooleanExtra(Actions.extraPartnerConnectResult, false);
                                        if (syncToFit) {
                                            trySyncWeightToFit();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            };
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            localBroadcastManager.registerReceiver(fitnessReceiver, new IntentFilter(Actions.partnerConnectAction));
        }
    }

    /**
     * Pushes today's weight only when syncing is enabled and the weight differs, at two decimal
     * places, from the last weight recorded as synced. For example, 70.5 against a synced 70.0
     * differs: it syncs at once when the always-sync flag is set and asks the user otherwise.
     */
    private void trySyncWeightToFit() {
        if (!settings.isSyncToFit()) {
            return;
        }
        WeightRecord weightRecord = settings.getWeightForDate(settings.getCurrentDate());
        int difference = DecimalCompare.compareDoublesScaled(weightRecord.getWeight(),
                settings.getWeightSyncWithFit(), 2);
        if (difference == 0) {
            // Already synced
            return;
        }
        if (settings.isAlwaysSyncToFit()) {
            FitnessConnector.getInstance().connect(getActivity()).sync(true);
        } else {
            showSyncWeightDialog();
        }
    }

    private void unregisterFitnessReceiver() {
        if (fitnessReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            localBroadcastManager.unregisterReceiver(fitnessReceiver);
            fitnessReceiver = null;
        }
    }

    /**
     * Reloads the grid and progress when a broadcast on syncWeightAction carries extraUpdateLocal
     * set to true. Other broadcasts on that action are ignored.
     */
    private void registerPartnerReceiver() {
        if (partnerReceiver == null) {
            partnerReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!isAdded()) {
                        return;
                    }
                    if (intent.hasExtra(Actions.extraUpdateLocal) &&
                            intent.getBooleanExtra(Actions.extraUpdateLocal, false)) {
                        TrackerLog.getInstance(context).logToService("Receive partner connect callback:updateLocal");
                        refreshAll();
                    }

                }
            };
            // LocalBroadcastManager.getInstance works from the application context, so registering
            // with getContext() here and getActivity() elsewhere reaches the same manager.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
            localBroadcastManager.registerReceiver(partnerReceiver, new IntentFilter(Actions.syncWeightAction));
        }
    }

    private void unregisterPartnerReceiver() {
        if (partnerReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
            localBroadcastManager.unregisterReceiver(partnerReceiver);
            partnerReceiver = null;
        }
    }

    /**
     * Keeps the next alarm time only while today is the shown date. For any other day it is
     * cleared, so past days never use a reminder time in their add-cell logic.
     */
    private void updateReminderTime() {
        if (settings.getCurrentDate().equals(settings.getSwitchedDate())) {
            nextReminderTime = settings.getNextAlarmTime();
        } else {
            nextReminderTime = null;
        }
    }

    /**
     * Must run before any method that reads settings; onActivityCreated calls it first.
     */
    private void setupValues() {
        settings = new Preferences(getActivity());
    }

    /**
     * Handles updates of the next reminder time. When today is shown it reloads the time and
     * rebuilds the grid, because whether the add cell appears depends on nextReminderTime.
     */
    private void registerNextReminderReceiver() {
        if (nextReminderReceiver == null) {
            nextReminderReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!isAdded()) {
                        return;
                    }
                    if (settings.getCurrentDate().equals(settings.getSwitchedDate())) {
                        updateReminderTime();
                        updateCupAdapter();
                    }
                }
            };
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            localBroadcastManager.registerReceiver(nextReminderReceiver, new IntentFilter("com.seltavio.drinkwaterpro.nextnotificationtime.update"));
        }
    }

    private void unregisterNextReminderReceiver() {
        if (nextReminderReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            localBroadcastManager.unregisterReceiver(nextReminderReceiver);
            nextReminderReceiver = null;
        }
    }

    /**
     * Handles a home-view update broadcast, logged as a cup added from a wearable. When today is
     * shown it reloads records and progress and redraws the parent's current cup image.
     */
    private void registerHomeUpdateReceiver() {
        if (homeUpdateReceiver == null) {
            homeUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!isAdded()) {
                        return;
                    }
                    Log.d(DayFragment.class.getName(), "update view after add cup from wear");
                    if (settings.getCurrentDate().equals(settings.getSwitchedDate())) {
                        refreshAll();
                        updateParentCupView();
                    }
                }
            };
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            localBroadcastManager.registerReceiver(homeUpdateReceiver, new IntentFilter("com.seltavio.drinkwaterpro.home.update.view"));
        }
    }

    /**
     * Looks up the cup whose id is stored in settings and hands it to the parent WaterFragment to
     * draw.
     */
    private void updateParentCupView() {
        Cup cup = WaterDBManager.getInstance().getCupById(getContext(), settings.getCupId());
        WaterFragment parent = (WaterFragment)getParentFragment();
        parent.showCupImage(cup);
    }

    private void unregisterHomeUpdateReceiver() {
        if (homeUpdateReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            localBroadcastManager.unregisterReceiver(homeUpdateReceiver);
            homeUpdateReceiver = null;
        }
    }

    /**
     * setSelection takes a list row, and each row holds getGridColumnCount cups, so the cup count
     * is divided by the column count. With 4 columns and 9 cups it selects row 2, the third row.
     * With 4 cups or fewer nothing fits below the first row, so it does not scroll.
     */
    private void scrollToLatestCup() {
        if (cupList.size() > ReminderHelper.getGridColumnCount(getActivity())) {
            cupGrid.setSelection(cupList.size() / ReminderHelper.getGridColumnCount(getActivity()));
        }
    }

    /**
     * Consumes the one-shot show-default-tab flag. If the cup chooser was requested, it pauses
     * pending dialogs and opens the parent's chooser. The flag is cleared in both cases, so this
     * happens once.
     */
    private void checkPendingReminder() {
        if (settings.isShowDefaultTab()) {
            if (settings.isShowCupChooser()) {
                dialogManager.pause();
                notifyParentWater();
            }
            settings.setShowDefaultTab(false);
        }
    }

    /**
     * The GuideFinish extra on the activity's intent marks the end of onboarding. The reminder
     * receiver is registered early here, before onResume, so alarm-time updates produced by
     * setupSmartReminder are not missed.
     */
    public void checkGuideFinish() {
        Intent intent = getActivity().getIntent();
        if (intent != null && intent.hasExtra("GuideFinish") && intent.getBooleanExtra("GuideFinish", false)) {
            registerNextReminderReceiver();
            setupSmartReminder();
        }
    }

    /**
     * Runs only on first boot. The weight the user entered, stored as a string in the chosen unit,
     * is converted to kilograms when the unit is LBS and used as is otherwise. The weight capacity
     * is derived from it, computeCapacity completes the target, and the result is saved. Alarms
     * are rescheduled, the view is refreshed, and then the first-run tip is shown.
     */
    private void setupSmartReminder() {
        if (settings.isFirstBoot()) {
            WeightRecord adjustment = settings.getAdjustmentWater();
            double weight1 = Double.valueOf(settings.getWeight2());

            double weightToSave;
            // Convert to Kg
            if (settings.getWeightUnit().equalsIgnoreCase("LBS")) {
                weightToSave = UnitConversions.lbToKg(weight1);
            } else {
                weightToSave = weight1;
            }

            adjustment.setWeight(weightToSave);
            adjustment.getTarget().setWeightCapacity(UnitConversions.weightToCapacity(weightToSave));
            ReminderHelper.computeCapacity(adjustment, getActivity());
            settings.setAdjustmentWater(adjustment);
            GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "State", "ReminderMode", "Smart", 0L);
            AlarmRefresher.rescheduleAlarms(getActivity());

            refreshAll();
            showNoReminderDialog();
        }
    }

    /**
     * Records today as the NoReminderTip date and looks for an auto-start tip entry. Whether the
     * entry is found, accepted or dismissed, it ends in showReminderSetupTip. A dismissal also
     * shows the banner and rewrites NoReminderTip to the day before the current date.
     */
    private void showNoReminderDialog() {
        settings.setString("NoReminderTip", settings.getCurrentDate());
        autoStartTipManager = new AutoStartTipManager(getContext(), dialogManager);
        Map.Entry<String, List<ComponentName>> entry = autoStartTipManager.findTipEntry(true);
        if (entry != null) {
            autoStartTipManager.showCountdownTipDialog(true, entry, new AutoStartTipManager.AutoStartTipListener() {
                @Override
                public void onTipAccepted(Map.Entry<String, List<ComponentName>> entry) {
                    showReminderSetupTip();
                    autoStartTipManager = null;
                }

                @Override
                public void onTipDismissed(Map.Entry<String, List<ComponentName>> entry) {
                    showReminderSetupTip();
                    showNoReminderBanner(entry);
                    autoStartTipManager = null;
                    Preferences prefs = Preferences.getInstance(getContext());
                    prefs.setString("NoReminderTip", DateFormatUtil.getPreviousDate(getContext(), prefs.getCurrentDate()));
                }
            });
        } else {
            showReminderSetupTip();
            autoStartTipManager = null;
        }
    }

    /**
     * Clears the first-boot flag before showing the guide-done dialog, so this path runs once and
     * refreshReminderBanner switches to the banner branch afterwards.
     */
    private void showReminderSetupTip() {
        settings.setFirstBoot(false);
        GuideDoneDialog guideDoneDialog = new GuideDoneDialog(getActivity());
        dialogManager.show(guideDoneDialog);
    }

    private void initViews() {
        initTargetViews();
        initCupGrid();
        initNoReminderCard();
    }

    private void initNoReminderCard() {
        noReminderCard = (CardView) getView().findViewById(R.id.no_reminder_tip_card);
    }

    /**
     * On first boot it opens the tip dialog only when no tip manager is pending. Otherwise it
     * reuses or creates a manager and asks findTipEntry(false) whether a banner is needed; with no
     * entry the manager is dropped and the banner hidden.
     */
    protected void refreshReminderBanner() {
        if (settings.isFirstBoot()) {
            // The guide's tip may be open already; autoStartTipManager is cleared when it closes.
            if (autoStartTipManager == null) {
                showNoReminderDialog();
            }
        } else {
            if (autoStartTipManager == null) {
                autoStartTipManager = new AutoStartTipManager(getContext(), dialogManager);
            }
            final Map.Entry<String, List<ComponentName>> entry = autoStartTipManager.findTipEntry(false);
            if (entry != null) {
                showNoReminderBanner(entry);
            } else {
                autoStartTipManager = null;
                noReminderCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each call replaces the banner's click listener with one bound to this entry. A click opens
     * the same countdown dialog: accepting hides the banner, and dismissing shows it again through
     * a recursive call.
     */
    private void showNoReminderBanner(final Map.Entry<String, List<ComponentName>> entry) {
        GoogleAnalyticsHelper.sendEventToSecondary(getContext(), "NoReminderBanner", "Show", "");
        noReminderCard.setVisibility(View.VISIBLE);
        noReminderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsHelper.sendEventToSecondary(getContext(), "NoReminderBanner", "Click", "");
                if (autoStartTipManager == null) {
                    autoStartTipManager = new AutoStartTipManager(getContext(), dialogManager);
                }
                autoStartTipManager.showCountdownTipDialog(false, entry, new AutoStartTipManager.AutoStartTipListener() {
                    @Override
                    public void onTipAccepted(Map.Entry<String, List<ComponentName>> entry) {
                        noReminderCard.setVisibility(View.GONE);
                        autoStartTipManager = null;
                    }

                    @Override
                    public void onTipDismissed(Map.Entry<String, List<ComponentName>> entry) {
                        // Still show the banner
                        showNoReminderBanner(entry);
                        autoStartTipManager = null;
                    }
                });
            }
        });
    }

    private void initTargetViews() {
        drinkTargetText = (TextView) getView().findViewById(R.id.drink_target);
        // getCompoundDrawables returns left, top, right and bottom, in that order, so index 2 is
        // the right-hand icon, which is tinted gray with MULTIPLY.
        drinkTargetText.getCompoundDrawables()[2].setColorFilter(getContext().getResources().getColor(R.color.gray_bd), PorterDuff.Mode.MULTIPLY);
        drinkProgressBar = (ProgressBar) getView().findViewById(R.id.drink_progress);
        RelativeLayout progressLayout = (RelativeLayout) getView().findViewById(R.id.progress_layout);
        progressLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "DrinkRarget", "Tap", 0L);
                GoogleAnalyticsHelper.sendEventOncePerDay(getActivity(), "Event", "EditDrinkTarget", "Tap", EventRecord.ONE_DAY_MILLIS, 0L);
                showEditTargetDialog();
            }

        });
        pointerImage = (ImageView) getView().findViewById(R.id.current_target_indicator);
    }

    /**
     * Runs from initViews before the first updateCupAdapter, so the footer is added before
     * setAdapter. Older platform versions require that order for addFooterView.
     */
    private void initCupGrid() {
        cupGrid = (ListView) getView().findViewById(R.id.cup_grid);

        // Empty footer below the last row
        LinearLayout footerView = new LinearLayout(getActivity());
        // The 95 dp empty footer leaves room under the last row of cups.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                DensityUtil.dpToPx(getActivity(), 95.0F));
        footerView.setLayoutParams(params);
        cupGrid.addFooterView(footerView);
    }

    /**
     * The data-changed flag is cleared only after the reload, so the next onResume skips a reload
     * that has already been done.
     */
    private void refreshAll() {
        updateCupAdapter();
        refreshProgress();
        Preferences p = Preferences.getInstance(getContext());
        p.setDataChanged(false);
    }

    /**
     * Sends a widget update and the drink progress through WearSync, but only for today, so
     * browsing past days never overwrites the current figures.
     */
    private void syncFitData() {
        if (settings.getCurrentDate().equals(settings.getSwitchedDate())) {
            WearSync.sendWidgetUpdate(getActivity());
            WearSync.syncDrinkProgress(getActivity());
        }
    }

    private void refreshProgress() {
        // Reads the switched day's total in the user's water unit. A NaN or infinite result is
        // read once more and then replaced by 0.
        float waterCapacity = WaterDBManager.getInstance().getDailyTotal(getActivity(), settings.getSwitchedDate());
        if (Float.isInfinite(waterCapacity) || Float.isNaN(waterCapacity)) {
            waterCapacity = WaterDBManager.getInstance().getDailyTotal(getActivity(), settings.getSwitchedDate());
        }
        if (Float.isInfinite(waterCapacity) || Float.isNaN(waterCapacity)) {
            waterCapacity = 0;
        }
        // ml is the base unit for the progress ratio.
        String ml = getString(R.string.ml);
        float mlProgress = waterCapacity;
        // In OZ mode the label shows ounces to one decimal with the yield text, and the total is
        // converted to millilitres for the ratio. The yield from getUserWaterYield is used as a
        // millilitre value in both branches.
        if ("OZ".equalsIgnoreCase(settings.getUserWaterUnit())) {
            String oz = getString(R.string.oz);
            drinkTargetText.setText(NumberFormatter.formatOneDecimal("" + waterCapacity) + "/" + settings.getUserWaterYieldText() + oz);
            mlProgress = (float) UnitConversions.ouncesToMl(waterCapacity);
        } else {
            drinkTargetText.setText(NumberFormatter.formatInteger("" + waterCapacity) + "/" + settings.getUserWaterYield() + ml);
        }

        float progressRatio = 0;

        try {
            // Example in ml: 1000 drunk against a yield of 2000 gives 0.5, later shown as 50%. A
            // non-numeric yield makes Float.valueOf throw, and the ratio stays 0. A yield of 0
            // gives Infinity, or NaN for 0/0, without throwing.
            progressRatio = mlProgress / Float.valueOf(settings.getUserWaterYield());
        } catch (Exception e) {
        }
        if (settings.getCurrentDate().equals(settings.getSwitchedDate())) {
            // Only today's intake is stored, as a millilitre string.
            settings.setUserWaterInfo("" + mlProgress);
        }
        updateProgress(progressRatio);
        syncFitData();
    }

    /**
     * Opened from the trailing cell after the last cup; it links on to the notification settings
     * screen.
     */
    private void showReminderModeDialog() {
        if (getActivity() != null) {
            GoogleAnalyticsHelper.sendEvent(getActivity(), "Event", "ShowReminderMode", "Tap");
            ReminderInfoDialog reminderInfoDialog = new ReminderInfoDialog(getActivity(), new ReminderInfoDialog.ReminderSettingListener() {
                @Override
                public void onReminderSettingClicked() {
                    openNotificationSettings();
                }
            });
            dialogManager.show(reminderInfoDialog);
        }
    }

    /**
     * Returns when the fragment has no context, so a tap that arrives after detach starts nothing.
     */
    private void openNotificationSettings() {
        if (getContext() == null) {
            return;
        }
        GoogleAnalyticsHelper.sendEvent(getActivity(), "Event", "GoReminderSetting", "Tap");
        Intent intent = new Intent(getContext(), NotificationSettingActivity.class);
        getContext().startActivity(intent);
    }

    private void updateProgress(float ratio) {
        // The percent is saved before it is capped. For example, a ratio of 1.234 stores 123,
        // while the bar shows 100. Math.round turns NaN into 0 and Infinity into
        // Integer.MAX_VALUE, which the cap also handles.
        int value = Math.round(100 * ratio);
        saveCupCount(value);
        if (value <= 100) {
            drinkProgressBar.setProgress(value);
        } else {
            drinkProgressBar.setProgress(100);
        }

        if (settings.getCurrentDate().equals(settings.getSwitchedDate())) {
            Date currentDate = Calendar.getInstance().getTime();
            float todayProgress = ReminderHelper.getDayProgress(getActivity(), currentDate);
            float intakeProgress = ratio;
            // The gap is the share of the day elapsed minus the share of the target drunk. For
            // example, 0.60 of the day against 0.40 drunk gives 0.20, above 0.125, so the pointer
            // turns red. Against 0.50 drunk the gap is 0.10 and the pointer stays normal.
            float gap = todayProgress - intakeProgress;

            try {
                int gapScaled = DecimalCompare.compareFloatsScaled(gap, 0.125f, 2);
                if (gapScaled > 0) {
                    pointerImage.setImageResource(R.drawable.pointer_progressbar_red);
                } else {
                    pointerImage.setImageResource(R.drawable.pointer_progressbar);
                }
            } catch (Exception e) {
            }

            // Positioning needs measured widths, which exist only after layout, so it is deferred
            // to the next pre-draw. The listener removes itself so each updateProgress call moves
            // the pointer once.
            pointerImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {

                    positionPointer();
                    pointerImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });

            pointerImage.setVisibility(View.VISIBLE);
        } else {
            pointerImage.setVisibility(View.GONE);
        }

    }

    /**
     * The pointer's center is placed at the fraction of the bar equal to the elapsed share of the
     * day. For example, margin 16 + width 600 × 0.5 − pointer 20 / 2 gives a left margin of 306
     * px.
     */
    private void positionPointer() {

        Date currentDate = Calendar.getInstance().getTime();
        float todayProgress = ReminderHelper.getDayProgress(getActivity(), currentDate);

        RelativeLayout.LayoutParams progressLp = (RelativeLayout.LayoutParams) drinkProgressBar.getLayoutParams();
        float gap = progressLp.leftMargin + drinkProgressBar.getMeasuredWidth() * todayProgress
                - pointerImage.getMeasuredWidth() / 2;

        RelativeLayout.LayoutParams reLayoutParams = (RelativeLayout.LayoutParams) pointerImage
                .getLayoutParams();

        reLayoutParams.leftMargin = Math.round(gap);
        // Start margin exists from API 17 on and is what RTL-aware layouts read, so it is set
        // alongside the left margin.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            reLayoutParams.setMarginStart(Math.round(gap));
        }

        pointerImage.setLayoutParams(reLayoutParams);

    }

    /**
     * The first call builds the CupGridAdapter. Later calls unwrap it from the footer's
     * HeaderViewListAdapter and only swap in the new list and the add-cell flag, which keeps the
     * scroll position.
     */
    private void updateCupAdapter() {
        loadCupList();
        boolean showAlarm = shouldShowAddButton();
        if (cupGrid.getAdapter() == null) {
            CupGridAdapter adapter = new CupGridAdapter(getActivity(), cupList, ReminderHelper.getGridColumnCount(getActivity()),
                    ReminderHelper.getGridPadding(getActivity()), new CupGridAdapter.CupGridActionListener() {
                        @Override
                        public boolean onCupLongClick(int position) {
                            onCupClick(position);
                            return true;
                        }

                        @Override
                        public void onCupClick(int position) {
                            // Positions map like this: below the size is a recorded cup, equal to
                            // the size is the trailing cell, which opens the reminder-mode dialog,
                            // and above the size is ignored. A long click runs the same path.
                            if (position > cupList.size()) {
                                return;
                            } else if (position == cupList.size()) {
                                showReminderModeDialog();
                            } else {
                                CupRecordItem cupRecordItem = cupList.get(position);
                                // A slot with no record opens the parent's cup chooser instead of
                                // the editor.
                                if (cupRecordItem != null && cupRecordItem.getRecord() != null) {
                                    DrinkRecord record = cupRecordItem.getRecord();
                                    // Snapshot taken before the editor can change the record in
                                    // place; showCupMenu compares against it and restores it.
                                    selectedCupCapacity = record.getCapacity();
                                    selectedCupTime = record.getTime();
                                    showCupMenu(record);
                                    GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "CupMenu", "Tap", 0L);
                                } else {
                                    notifyParentWater();
                                }
                            }
                        }
                    }, showAlarm);
            cupGrid.setAdapter(adapter);
        } else {
            CupGridAdapter adapter = (CupGridAdapter) ((HeaderViewListAdapter) cupGrid.getAdapter()).getWrappedAdapter();
            adapter.setRecords(cupList);
            adapter.setShowAlarm(showAlarm);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shown only for today. When LaunchState.enabled is set, at least one cup must also exist.
     * With no next reminder time, the cell is also hidden once ReminderHelper reports the day's
     * end has passed. For example, today with no reminder after the day's end gives false.
     */
    private boolean shouldShowAddButton() {
        boolean isTodaySelected = settings.getCurrentDate().equals(settings.getSwitchedDate());
        boolean isUserOnTrial = LaunchState.enabled;
        boolean showAddButton = isTodaySelected && (!isUserOnTrial || cupList.size() != 0);
        if (showAddButton && nextReminderTime == null) {
            if (ReminderHelper.isPastDayEnd(getActivity())) {
                showAddButton = false;
            }
        }
        return showAddButton;
    }

    private void loadCupList() {
        if (getActivity() != null) {
            // A null result from the database becomes an empty list, so the rest of the class can
            // use cupList.size() without a null check.
            cupList = WaterDBManager.getInstance().getDrinkRecordItemsByDate(getActivity(), settings.getSwitchedDate());
            if (cupList == null) {
                cupList = new ArrayList<CupRecordItem>();
            }

            // An empty day resets the stored cup number, intake, cup count and finish percent,
            // then chooses a tip. The weight tip appears only on a Monday, for today, with
            // LaunchState.enabled off, and while ShowUpdateWeight is still true (its default).
            // Every other case shows the use tips, and a non-empty day hides both tips.
            if (cupList.size() == 0) {
                settings.setCupNumber(0);
                settings.setUserWaterInfo("0");
                settings.setCupCount(0);
                settings.setTodayFinish("0");

                boolean canShowWeightTip = !LaunchState.enabled &&
                        settings.getSwitchedDate().equals(settings.getCurrentDate());
                if (canShowWeightTip && Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                    Preferences pref = Preferences.getInstance(getActivity());
                    boolean showUpdateWeight = pref.getBoolean("ShowUpdateWeight", true);
                    if (showUpdateWeight) {
                        showUpdateWeightTip();
                        hideUseTips();
                    } else {
                        showUseTips();
                        hideUpdateWeightTip();
                    }
                } else {
                    showUseTips();
                    hideUpdateWeightTip();
                }
            } else {
                hideUpdateWeightTip();
                hideUseTips();
            }
        }
    }

    /**
     * Returns 0 before the first load, when cupList is still null.
     */
    public int getCupCount() {
        return cupList == null ? 0 : cupList.size();
    }

    /**
     * Before inflation the update_weight_tip id belongs to the ViewStub, and making it visible
     * inflates it. After that the stub is no longer in the hierarchy, so the layout is reached
     * through update_weight_tip_stub.
     */
    private void showUpdateWeightTip() {
        if (getView() == null) {
            return;
        }
        View viewStub = getView().findViewById(R.id.update_weight_tip);
        if (viewStub != null) {
            ((ViewStub) viewStub).setVisibility(View.VISIBLE);
        } else {
            viewStub = getView().findViewById(R.id.update_weight_tip_stub);
            viewStub.setVisibility(View.VISIBLE);
        }
        Button updateWeightBtn = (Button) getView().findViewById(R.id.update_weight);
        // Tapping the button clears ShowUpdateWeight before opening the weight dialog.
        // showUpdateWeightDialog then calls refreshMondayTips, which sees the cleared flag and
        // hides the tip.
        updateWeightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences pref = Preferences.getInstance(getActivity());
                pref.setBoolean("ShowUpdateWeight", false);
                showUpdateWeightDialog();
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Weight", "UpdateOnMonday", "Tap", 0L);
            }
        });
    }

    /**
     * Only on Mondays, and only after the weight tip has been used: it hides that tip and, for an
     * empty day, shows the use tips in its place.
     */
    private void refreshMondayTips() {
        boolean isMonday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
        if (isMonday) {
            Preferences pref = Preferences.getInstance(getActivity());
            boolean showUpdateWeight = pref.getBoolean("ShowUpdateWeight", true);
            if (!showUpdateWeight) {
                hideUpdateWeightTip();
                if (getCupCount() == 0) {
                    showUseTips();
                }
            }
        }
    }

    /**
     * Handles both states of the stub: the uninflated ViewStub by its own id, or the inflated
     * layout by its inflated id when the stub has already been replaced.
     */
    private void hideUpdateWeightTip() {
        if (getView() == null) {
            return;
        }
        View viewStub = getView().findViewById(R.id.update_weight_tip);
        if (viewStub != null) {
            ViewStub tipViewStub = (ViewStub) viewStub;
            if (tipViewStub.isShown()) {
                tipViewStub.setVisibility(View.GONE);
            }
        } else {
            viewStub = getView().findViewById(R.id.update_weight_tip_stub);
            if (viewStub != null) {
                viewStub.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same two-id pattern as the weight tip: it inflates use_tips on first show, and later shows
     * the layout already inflated under use_tips_stub.
     */
    private void showUseTips() {
        if (getView() == null) {
            return;
        }

        View viewStub = getView().findViewById(R.id.use_tips);
        if (viewStub != null) {
            ((ViewStub) viewStub).setVisibility(View.VISIBLE);
        } else {
            viewStub = getView().findViewById(R.id.use_tips_stub);
            viewStub.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides whichever form of the use-tips view is present; returns quietly when the view
     * hierarchy is gone.
     */
    private void hideUseTips() {
        if (getView() == null) {
            return;
        }
        View viewStub = getView().findViewById(R.id.use_tips);
        if (viewStub != null) {
            ViewStub useTips = (ViewStub) viewStub;
            if (useTips.isShown()) {
                useTips.setVisibility(View.GONE);
            }
        } else {
            viewStub = getView().findViewById(R.id.use_tips_stub);
            if (viewStub != null) {
                viewStub.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes an edited record through updateCupRecord and reloads. Only the editor's save path
     * calls it, after a real change is detected.
     */
    protected void addCup(DrinkRecord newRecord) {
        cupStore.updateCupRecord(newRecord);
        refreshAll();
    }

    /**
     * Skips the delete when detached or when the shown day has no cups.
     */
    private void deleteCup(DrinkRecord record) {
        if (getActivity() == null) {
            return;
        }
        if (cupList.size() < 1) {
            return;
        }

        cupStore.deleteCupRecord(record);
        refreshAll();
    }

    /**
     * Plays the sound if enabled and stores the preset cup. For today it compares the daily
     * percent before and after, so the congratulation appears only when the total crosses 100: for
     * example 95 to 105 shows it, but 105 to 115 does not. It then refreshes, scrolls to the new
     * cup, logs and checks the reminder tip.
     */
    public void onCupAdded(Cup cup) {
        if (getActivity() == null || cup == null) {
            return;
        }

        if (settings.isAppSoundEnabled()) {
            SoundPlayer.getInstance(getActivity()).playSound(0, 1.0f);
        }
        float previousProgress = 0;
        boolean isTodaySelected = settings.getSwitchedDate().equals(settings.getCurrentDate());
        if (isTodaySelected) {
            previousProgress = WaterDBManager.getInstance().getDailyPercent(getActivity(), settings.getSwitchedDate());
        }

        cupStore.addPresetCup(cup);

        if (isTodaySelected) {
            float currentProgress = WaterDBManager.getInstance().getDailyPercent(getActivity(), settings.getSwitchedDate());
            if (previousProgress < 100 && currentProgress >= 100) {
                showCongratulation();
            }
        }
        refreshAll();
        scrollToLatestCup();
        GoogleAnalyticsHelper.sendSampledEvent(getActivity(), "Event", "AddCup", "New", 0L);
        GoogleAnalyticsHelper.sendSampledEvent(getActivity(), "AddCup", NumberFormatter.formatOneDecimal("" + cup.getCapacity()) + settings.getUserWaterUnit(),
                "", 0L);
        checkReminderTip();
    }

    /**
     * The record count here is taken without a date, across all records. On the very first cup the
     * reminder bubble is posted to the handler, so it runs after the current refresh has been
     * handled. On the second cup the drawer tip broadcast is sent.
     */
    private void checkReminderTip() {
        int count = WaterDBManager.getInstance().getDrinkRecordCount(getActivity());
        if (count == 1) {
            if (!settings.getBoolean("ReminderTip", false)) {
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        showNextReminderBubble();
                    }
                });
                GoogleAnalyticsHelper.sendEventOncePerDay(getActivity(), "Event", "AddCup", "First", EventRecord.ONE_DAY_MILLIS, 0L);
            }
        } else if (count == 2) {
            sendSwipeDrawerBroadcast();
        }
    }

    /**
     * Only smart mode or mode-one reminders are rebuilt, through a boot broadcast, after weight or
     * unit changes.
     */
    private void scheduleReminders() {
        if (settings.isSmartReminder() || settings.isTodayReminderModeOne()) {
            NotificationScheduler.sendBootBroadcast(getActivity());
        }
    }

    /**
     * Needs a known next reminder time. The ReminderTip flag is set before anything is shown, so a
     * failure below still counts the tip as shown; debug mode shows it anyway. Any exception while
     * finding the cell is swallowed.
     */
    private void showNextReminderBubble() {
        if (getActivity() == null) {
            return;
        }
        if (nextReminderTime == null) {
            return;
        }

        boolean showTip = !settings.getBoolean("ReminderTip", false);
        if (settings.isDebug()) {
            showTip = true;
        }
        if (showTip) {
            settings.setBoolean("ReminderTip", true); // Set to true first
            final FragmentActivity activity = getActivity();
            try {
                BubbleTip bubble = new BubbleTip(activity);
                bubble.setContentLayout(R.layout.next_reminder_bubble);

                int columnCount = ReminderHelper.getGridColumnCount(getActivity());

                // Locates the cell after the last cup. For example, with 4 columns and 1 cup,
                // (1+1)/4 gives row 0 and (1+1)%4−1 gives column 1, the cell right after the cup.
                // getChildAt counts only the rows currently visible.
                int row = (cupList.size() + 1) / columnCount;
                int col = (cupList.size() + 1) % columnCount - 1;
                ViewGroup rowView = (ViewGroup) cupGrid.getChildAt(row);
                View cupView = rowView.getChildAt(col);
                TextView nextReminderText = null;
                if (cupView != null) {
                    nextReminderText = (TextView) cupView.findViewById(R.id.cup_capacity);
                    bubble.show(nextReminderText);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shown only when the finish alert setting is on. It is skipped when a fragment tagged with
     * CongratulationFragment's class name is already in the child manager, so repeated crossings
     * do not stack dialogs.
     */
    private void showCongratulation() {
        if (getActivity() == null) {
            return;
        }
        if (settings.isShowFinishAlert()) {
            GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "FinishTarget", "", 0L);
            if (getChildFragmentManager().findFragmentByTag(CongratulationFragment.class.getName()) == null) {
                // Create and show the dialog.
                CongratulationFragment fragment = new CongratulationFragment();
                fragment.setListener(new CongratulationFragment.CongratulationListener() {
                    @Override
                    public void onShare() {
                        shareGoalReached();
                    }

                    @Override
                    public void onDismiss2() {
                    }
                });
                fragmentHost.show(fragment);
            }
        }
    }

    private void shareGoalReached() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_sub));
        // Locale.ENGLISH keeps the cup count in ASCII digits whatever the device language.
        String q = String.format(Locale.ENGLISH, getString(R.string.share_content), cupList.size());
        intent.putExtra(Intent.EXTRA_TEXT, q);
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.daily_goal_reached));

        startActivity(Intent.createChooser(intent, getString(R.string.sharetitle)));
    }

    /**
     * Acts as the hub for editing the target. The weather, sport, adjustment, capacity and weight
     * sub-dialogs all reopen it when they close. OK saves the pending adjustment weight record,
     * and dismissing it reloads the stored weight, which discards unsaved edits.
     */
    protected void showEditTargetDialog() {
        if (getActivity() == null) {
            return;
        }
        DrinkTargetDialog targetDialog = new DrinkTargetDialog(getActivity(), new DrinkTargetDialog.OnTargetActionListener() {
            @Override
            public void onHotClicked() {
                showHotWeatherDialog();
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "EditDrinkTarget", "EditHot", 0L);
            }

            @Override
            public void onWeightClicked() {
                editingWeight = true;
                showUpdateWeightDialog();
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "EditDrinkTarget", "EditWeight", 0L);
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Weight", "TargetAtHome", "Tap", 0L);
            }

            @Override
            public void onSportsClicked() {
                showSportDialog();
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "EditDrinkTarget", "EditSport", 0L);
            }

            @Override
            public void onAdjustmentClicked() {
                showAdjustmentDialog();
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "EditDrinkTarget", "Adjustment", 0L);
            }

            @Override
            public void onOkClicked() {
                saveWeightRecord(settings.getAdjustmentWater());
            }

            @Override
            public void onDeleteClicked() {
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "DeleteAllCup", "Tap", 0L);
                confirmDeleteAll();
            }

            @Override
            public void onDismissed() {
                restoreLatestWeight();
            }

            @Override
            public void onTotalClicked() {
                showWeightOptionsDialog();
            }
        }, true);
        dialogManager.show(targetDialog);
    }

    /**
     * Takes the first weight record of the switched date as the adjustment, stored in kilograms.
     * It also writes the display weight in the user's unit, converting to pounds when the unit is
     * LBS. With no record for that date nothing changes.
     */
    protected void restoreLatestWeight() {
        List<WeightRecord> list = WaterDBManager.getInstance().getWeightsByDate(getActivity(), Preferences.getInstance(getActivity()).getSwitchedDate());
        if (list != null && list.size() > 0) {
            WeightRecord tempWeight = list.get(0);
            settings.setAdjustmentWater(tempWeight);
            double weight = tempWeight.getWeight(); // Weight is saved in Kg
            double displayValue = weight;
            if ("LBS".equalsIgnoreCase(settings.getWeightUnit())) {
                displayValue = UnitConversions.kgToLb(weight);
            }
            settings.setWeight("" + displayValue);

            refreshAll(); // Restore current progress and capacity.
        }
    }

    private void saveWeightRecord(WeightRecord weightRecord) {
        // Today's weight is read before the save so it can be compared with tomorrow's and with
        // the new value.
        WeightRecord originRecord = settings.getWeightForDate(settings.getCurrentDate());
        WaterDBManager.getInstance().saveWeight(getActivity(), weightRecord);
        refreshAll();

        // When today's weight changes and the only later record is tomorrow's with the same old
        // value, tomorrow is overwritten too. For example, today 70 and tomorrow 70 with today set
        // to 72 make tomorrow 72; if tomorrow was 71 it stays. The same object is saved under
        // tomorrow's date and then set back to today.
        if (weightRecord.getDate().equals(settings.getCurrentDate())) {
            // User set weight for today, overwrite tomorrow if weight is the same.
            String tomorrow = DateFormatUtil.getNextDate(getActivity(), settings.getCurrentDate());
            List<WeightRecord> weights = WaterDBManager.getInstance().getWeightsAfter(getActivity(), settings.getCurrentDate());
            if (weights != null && weights.size() == 1) {
                WeightRecord tomorrowRecord = weights.get(0);
                if (tomorrowRecord.getDate().equals(tomorrow)) {
                    int same = DecimalCompare.compareDoublesScaled(tomorrowRecord.getWeight(), originRecord.getWeight(), 2);
                    if (same == 0) {
                        weightRecord.setDate(tomorrow);
                        WaterDBManager.getInstance().saveWeight(getActivity(), weightRecord);
                        weightRecord.setDate(settings.getCurrentDate());
                    }
                }
            }
            scheduleReminders();

            // A change is judged at six decimal places. Only a real change writes the weight
            // through writeWeightToSHealth and offers the fitness sync.
            int weightChanged = DecimalCompare.compareDoublesScaled(originRecord.getWeight(), weightRecord.getWeight(), 6);
            if (weightChanged != 0) {
                WearSync.writeWeightToSHealth(getContext());
                syncWeightIfNeeded();
            }
        }
    }

    /**
     * If the SyncWithFit choice has never been stored, the host activity asks the user; otherwise
     * the weight is compared and synced right away.
     */
    private void syncWeightIfNeeded() {
        Preferences p = Preferences.getInstance(getActivity());
        boolean hasSetFitness = p.getBoolean("SyncWithFit", false);
        if (!hasSetFitness) {
            ((SplashActivity)getActivity()).askGoogleFitSync();
        } else {
            trySyncWeightToFit();
        }
    }

    private void showSyncWeightDialog() {
        WeightRecord weightRecord = settings.getWeightForDate(settings.getCurrentDate());
        // The message shows today's weight in the user's unit to one decimal. Kilograms are
        // stored, so pounds are converted for display.
        String unitName = settings.getWeightUnit().equalsIgnoreCase("kg") ? getContext().getString(R.string.kg) : getContext().getString(R.string.lbs);
        double displayWeight = settings.getWeightUnit().equalsIgnoreCase("kg") ? weightRecord.getWeight() : UnitConversions.kgToLb(weightRecord.getWeight());
        String displayStr = NumberFormatter.formatOneDecimal("" + displayWeight) + unitName;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_googlefit);
        builder.setTitle(R.string.sync_weight_to_fit);
        builder.setMessage(getString(R.string.sync_weight_to_fit_msg, displayStr));
        // Just once syncs without changing any setting. No turns off both sync flags. Always sets
        // the always flag and then syncs.
        builder.setPositiveButton(R.string.just_once, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                GoogleAnalyticsHelper.sendEvent(getActivity(),
                        "GoogleFitSync","SyncToFit", "JustOnce");
                FitnessConnector.getInstance().connect(getActivity()).sync(true);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                settings.setAlwaysSyncToFit(false);
                settings.setSyncToFit(false);

                GoogleAnalyticsHelper.sendEvent(getActivity(),
                        "GoogleFitSync","SyncToFit", "No");
            }
        });
        builder.setNeutralButton(R.string.always, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                settings.setAlwaysSyncToFit(true);
                FitnessConnector.getInstance().connect(getActivity()).sync(true);
                GoogleAnalyticsHelper.sendEvent(getActivity(),
                        "GoogleFitSync","SyncToFit", "Always");
            }
        });

        AlertDialog alertDialog = builder.create();
        dialogManager.show(alertDialog);
    }

    protected void showWeightOptionsDialog() {
       if (getActivity() == null) {
           return;
       }
        // Saving refreshes first so the target dialog reopens with the new capacity. Choosing a
        // unit clears weightDialogCancelled so the units dialog returns here.
        CapacityDialog capacityDialog = new CapacityDialog(getActivity(), new CapacityDialog.CapacityDialogListener() {
            @Override
            public void onSaved() {
                // Get ready for Capacity changes.
                refreshAll();
                showEditTargetDialog();
            }

            @Override
            public void onUnitChosen() {
                weightDialogCancelled = false;
                showUnitDialog();
            }

            @Override
            public void onCancelled() {
                showEditTargetDialog();
            }
        });
        dialogManager.show(capacityDialog);
    }

    protected void showAdjustmentDialog() {
        if (getActivity() == null) {
            return;
        }
        // Both outcomes reopen the target dialog, so the user always comes back to the hub.
        AdjustmentDialog adjustmentDialog = new AdjustmentDialog(getActivity(), new AdjustmentDialog.AdjustmentListener() {
            @Override
            public void onConfirm() {
                // Get ready for Adjustment changes.

                showEditTargetDialog();
            }

            @Override
            public void onCancel2() {
                showEditTargetDialog();
            }
        });
        dialogManager.show(adjustmentDialog);
    }

    protected void showHotWeatherDialog() {
        if (getActivity() == null) {
            return;
        }
        // Confirm and cancel both return to the target dialog.
        WaterProgressDialog hotDialog = new WaterProgressDialog(getActivity(), new WaterProgressDialog.Listener() {
            @Override
            public void onConfirmed() {
                showEditTargetDialog();
            }

            @Override
            public void onCancelled() {
                showEditTargetDialog();
            }
        });
        dialogManager.show(hotDialog);
    }

    protected void showSportDialog() {
        if (getActivity() == null) {
            return;
        }
        // Saving and cancelling both return to the target dialog.
        WaterProgressDialog2 waterProgressDialog = new WaterProgressDialog2(getActivity(), new WaterProgressDialog2.WaterProgressListener() {
            @Override
            public void onSaved() {
                showEditTargetDialog();
            }

            @Override
            public void onCancelled() {
                showEditTargetDialog();
            }
        });
        dialogManager.show(waterProgressDialog);
    }

    public void showUpdateWeightDialog() {
        if (getActivity() == null) {
            return;
        }
        boolean showFitCheckbox = settings.getBoolean("SyncWithFit", false);
        // A saved weight gets its capacity recomputed. For the switched date it becomes the
        // adjustment and the view refreshes. When opened from the target dialog the store waits
        // for that dialog's OK; otherwise it is saved at once. A weight for another date is saved
        // immediately. Cancelling from the target dialog restores the stored weight and reopens
        // the hub.
        WeightDialog weightDialog = new WeightDialog(getActivity(), showFitCheckbox, true, new WeightDialog.WeightDialogListener() {

            @Override
            public void onWeightSaved(WeightRecord weightRecord) {
                String mode = "History";
                if (weightRecord.getDate().equals(settings.getCurrentDate())) {
                    mode = "Today";
                }
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "UpdateWeightResult", "Updated", mode, 0L);
                TrackerLog.getInstance(getContext())
                        .logToService("Change weight of " + weightRecord.getDate() + "(" + mode + ") to:" + weightRecord.getWeight());
                weightRecord.getTarget().setWeightCapacity(UnitConversions.weightToCapacity(weightRecord.getWeight()));
                ReminderHelper.computeCapacity(weightRecord, getActivity());

                if (weightRecord.getDate().equals(settings.getSwitchedDate())) {
                    settings.setAdjustmentWater(weightRecord);
                    // Get ready for weight changes.
                    refreshAll();
                    if (editingWeight) {
                        editingWeight = false;
                        showEditTargetDialog();
                    } else {
                        saveWeightRecord(weightRecord);
                    }
                } else {
                    saveWeightRecord(weightRecord);
                    if (editingWeight) {
                        editingWeight = false;
                        showEditTargetDialog();
                    }
                }
            }

            @Override
            public void onUnitChooserRequested() {
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "UpdateWeightResult", "Cancelled", "", 0L);
                // Marks that the units dialog should bring the weight dialog back after the unit
                // change.
                weightDialogCancelled = true;
                showUnitDialog();
            }

            @Override
            public void onCancelled() {
                if (editingWeight) {
                    editingWeight = false;
                    restoreLatestWeight();
                    showEditTargetDialog();
                }
            }

            @Override
            public void onFitSyncToggled(boolean syncToFit) {

            }
        });

        if (!showWeightTitle) {
            weightDialog.setTitle(getActivity().getString(R.string.update_your_weight));
        }
        weightDialog.setFitSyncVisible(false);
        dialogManager.show(weightDialog);
        // Runs after the dialog opens, so a Monday tip whose button cleared ShowUpdateWeight is
        // hidden at once.
        refreshMondayTips();
    }

    public void showUnitDialog() {
        if (getActivity() == null) {
            return;
        }
        Log.e("DayFragment", "showUnitDialog");
        // After a unit change it returns to the dialog that opened it, refreshes labels in the new
        // unit and reschedules reminders, since targets and alarms depend on the unit.
        UnitsDialog unitsDialog = new UnitsDialog(getActivity(), new UnitsDialog.UnitsDialogListener() {

            @Override
            public void onUnitsChanged() {

                if (weightDialogCancelled) {
                    showUpdateWeightDialog();
                } else {
                    showWeightOptionsDialog();
                }

                refreshAll();
                scheduleReminders();

            }
        });
        unitsDialog.setTitle(getString(R.string.choose_unit));
        dialogManager.show(unitsDialog);
    }

    /**
     * Stores the uncapped percent as a string, so a day past its target can hold values above 100.
     */
    private void saveCupCount(int progress) {
        settings.setTodayFinish(String.valueOf(progress));
    }

    protected void deleteAllCups() {
        if (getActivity() == null) {
            return;
        }
        TrackerLog.getInstance(getActivity()).logToService("Delete all cup of " + settings.getSwitchedDate());
        // Deletes every record of the switched date, which may be a past day, not only today.
        cupStore.deleteRecordsOnDate(settings.getSwitchedDate());
        refreshAll();
    }

    /**
     * Deletion happens only from the OK button; cancelling just logs the choice.
     */
    private void confirmDeleteAll() {
        if (getActivity() != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(R.string.areyousure);
            alertDialogBuilder.setPositiveButton(R.string.btnOK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialogInterface, int i) {
                            GoogleAnalyticsHelper.sendEvent(getContext(), "Event", "DeleteAll", "OK");
                            deleteAllCups();
                        }
                    });
            alertDialogBuilder.setNegativeButton(R.string.btnCancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialogInterface, int i) {
                            GoogleAnalyticsHelper.sendEvent(getContext(), "Event", "DeleteAll", "Cancel");
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            dialogManager.show(alertDialog);
        }
    }

    /**
     * Returns quietly when detached or when there is no parent fragment; otherwise it opens the
     * parent's cup chooser.
     */
    public void notifyParentWater() {
        if (getActivity() == null) {
            return;
        }
        if (getParentFragment() == null) {
            return;
        }
        WaterFragment homeFragment = (WaterFragment) getParentFragment();
        homeFragment.showCupChooser();
    }

    private void showTimePicker(final DrinkRecord record) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The record's time is kept as HH:mm text. If it cannot be parsed, the picker starts at
        // the current time.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(df.parse(record.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // The clock style comes from the default shared preferences key clock24key, and falls back
        // to 24-hour when unset.
        boolean is24h = sharedPreferences.getBoolean("clock24key", true);

         SimpleTimePickerDialog timePickerDialog = new SimpleTimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, view.getCurrentHour());
                        calendar.set(Calendar.MINUTE, view.getCurrentMinute());
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                        String dateString = df.format(calendar.getTime());

                        record.setTime(dateString);
                        showCupMenu(record);
                    }
                }, hour, minute, is24h);
        // For today the latest selectable time is now, so a cup cannot be moved into the future;
        // past days have no limit.
        if (record.getDate().equals(settings.getCurrentDate())) {
            Calendar now = Calendar.getInstance();
            timePickerDialog.setMaxTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        }
        // Setting, clicking or cancelling all reopen the cup menu with the same record. Only
        // setting changes its time, and the saved snapshot still decides whether anything is
        // written.
        timePickerDialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showCupMenu(record);
            }
        });
        timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                showCupMenu(record);
            }
        });
        dialogManager.show(timePickerDialog);
    }

    /**
     * Spinner-style version of showTimePicker with the same parsing, limits and exits;
     * onTimeClicked uses it only on API 21.
     */
    private void showTimePickerAlt(final DrinkRecord record) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(df.parse(record.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        boolean is24h = sharedPreferences.getBoolean("clock24key", true);

        SpinnerTimePickerDialog timePickerDialog = new SpinnerTimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, view.getCurrentHour());
                        calendar.set(Calendar.MINUTE, view.getCurrentMinute());
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                        String dateString = df.format(calendar.getTime());

                        record.setTime(dateString);
                        showCupMenu(record);
                    }
                }, hour, minute, 1, is24h);
        if (record.getDate().equals(settings.getCurrentDate())) {
            Calendar now = Calendar.getInstance();
            timePickerDialog.setMaxTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        }
        timePickerDialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showCupMenu(record);
            }
        });
        timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                showCupMenu(record);
            }
        });
        dialogManager.show(timePickerDialog);
    }

    private void showCupMenu(final DrinkRecord record) {
        // Saves only when capacity or time differ from the snapshot. For example, 250 at 08:00
        // left as 250 at 08:00 writes nothing. Delete, copy and time changes go to their own
        // handlers.
        RecordEditorDialog recordEditorDialog = new RecordEditorDialog(getActivity(), record, new RecordEditorDialog.Listener() {
            @Override
            public void onRecordSaved(DrinkRecord newRecord) {
                if (newRecord.getCapacity() != selectedCupCapacity || !newRecord.getTime().equals(selectedCupTime)) {
                    addCup(newRecord);
                }
            }

            @Override
            public void onDeleteClicked() {
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "CupMenu", "Delete", 0L);
                deleteCup(record);
            }

            @Override
            public void onCopyClicked() {
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "CupMenu", "Copy", 0L);
                duplicateCup(record);
            }

            @Override
            public void onTimeClicked() {
                // API 21 gets the spinner-based picker; every other version gets the simple one.
                if (Build.VERSION.SDK_INT == 21) {
                    showTimePickerAlt(record);
                } else {
                    showTimePicker(record);
                }
            }
        }, true);
        // A button click and a cancel both put the snapshot values back into the record, so edits
        // that were never saved do not stay in the object held by cupList.
        recordEditorDialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                record.setTime(selectedCupTime);
                record.setCapacity(selectedCupCapacity);
            }
        });
        recordEditorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                record.setTime(selectedCupTime);
                record.setCapacity(selectedCupCapacity);
            }
        });
        dialogManager.show(recordEditorDialog);
    }

    /**
     * Inserts a new record with the copied values. Unlike onCupAdded, the crossing-100 check runs
     * for whatever date is switched to, not only today.
     */
    protected void duplicateCup(DrinkRecord newRecord) {
        if (settings.isAppSoundEnabled()) {
            SoundPlayer.getInstance(getActivity()).playSound(0, 1.0f);
        }
        float previousProgress = WaterDBManager.getInstance().getDailyPercent(getActivity(), settings.getSwitchedDate());

        cupStore.addCupRecord(newRecord);
        float currentProgress = WaterDBManager.getInstance().getDailyPercent(getActivity(), settings.getSwitchedDate());
        if (previousProgress < 100 && currentProgress >= 100) {
            showCongratulation();
        }
        refreshAll();
        GoogleAnalyticsHelper.sendSampledEvent(getActivity(), "Event", "AddCup", "Copy", 0L);
        GoogleAnalyticsHelper.sendSampledEvent(getActivity(), "AddCup", NumberFormatter.formatOneDecimal("" + newRecord.getCapacity()) + settings.getUserWaterUnit(),
                "", 0L);

        String date = newRecord.getDate();
        String time = newRecord.getTime();
        double capacity = newRecord.getCapacity();
        String unit = newRecord.getUnit();
        TrackerLog.getInstance(getActivity()).logToService("Duplicate cup:" + date + " " + time + " " + capacity + unit);

    }

    public void pauseListener() {
        if (listenerEnabled) {
            listenerEnabled = false;
        }
    }

    /**
     * Sets listenerEnabled back to true if pauseListener had cleared it.
     */
    public void resumeListener() {
        if (!listenerEnabled) {
            listenerEnabled = true;
        }
    }

    /**
     * Sends a global broadcast, not a local one, while the SwipeShowDrawer preference is true,
     * which is its default.
     */
    private void sendSwipeDrawerBroadcast() {
        Preferences p = Preferences.getInstance(getActivity());
        boolean s = p.getBoolean("SwipeShowDrawer", true);
        if (s) {
            Intent intent = new Intent("com.seltavio.drinkwaterpro.swipedrawer");
            intent.putExtra("ShowDrawerTip", true);
            getActivity().sendBroadcast(intent);
        }
    }

}
