/*
 * Shows one chosen day of water intake: a ViewPager centred on that date, an action bar title,
 * buttons to add a drink or change the cup, and menu entries to jump between dates, update weight
 * or open reminder settings. Every date change edits the shared Calendar and then goes through
 * setDate, which saves weight for the date, rebuilds the pager and retitles the bar. A swipe waits
 * on a delayed handler message, then shifts the calendar one day and re-centres on page 1. Cup
 * actions open child dialog fragments through a FragmentHelper and pass the chosen cup to the
 * centre DayFragment. Lifecycle methods return early once viewCreateFailed is set.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.seltavio.common.AppInfo;
import com.seltavio.common.ErrorDialog;
import com.seltavio.common.FragmentHelper;
import com.seltavio.common.TrackerLog;
import com.seltavio.analytics.EventRecord;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.adapter.DayPagerAdapter;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.dialog.DateSelectDialog;
import com.seltavio.drinkwaterpro.intake.CupOrderHelper;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.settings.NotificationSettingActivity;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.DecimalCompare;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ResourceHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WaterFragment extends BaseFragment {

    /**
     * Date shown on the pager's middle page; swipes, menu jumps and the date picker edit it before
     * calling setDate with its formatted string.
     */
    private Calendar calendar;
    /**
     * Page 1 is the shown day; page 0 is the day before and page 2, present only when the day is
     * not today, is the day after.
     */
    private ViewPager viewPager; // For slide left and right to change date
    private FragmentHelper fragmentHelper;

    private SwipeDrawerReceiver swipeReceiver;

    private Preferences mPreference;
    /**
     * Pager positions: FROM_PAST (0) is the previous day, FROM_TODAY (1) is the centred day,
     * FROM_FUTURE (2) is the next day.
     */
    private static final int FROM_TODAY = 1;
    private static final int FROM_PAST = 0;
    private static final int FROM_FUTURE = 2;

    /**
     * Guards against registering the swipe receiver twice across repeated onResume calls without a
     * matching onStop.
     */
    private boolean swipeReceiverRegistered;

    /**
     * Posts the delayed message 0 that turns a settled swipe into a date change.
     */
    private final FragmentHandler handler = new FragmentHandler(this);
    /**
     * Set in onCreateOptionsMenu so the refresh receiver can swap the bell icon when reminder mode
     * changes.
     */
    private MenuItem notificationMenuItem;
    private BroadcastReceiver refreshReceiver;
    private ImageButton editCupButton;

    /**
     * Static, with a weak reference, so a delayed message still queued after the fragment is gone
     * does not keep the fragment alive; such a message is dropped.
     */
    private static class FragmentHandler extends Handler {
        private WeakReference<WaterFragment> fragmentRef;

        public FragmentHandler(WaterFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WaterFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;
            // Only what == 0 is handled; it is the swipe-settled message sent from onPageSelected.
            switch (msg.what) {
                case 0:
                    fragment.changeDayFromPager();
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class has flagged a failed view, fragmentHelper stays null; the other
        // lifecycle methods return early on the same flag, so nothing dereferences it.
        if (!viewCreateFailed)
            fragmentHelper = new FragmentHelper(getChildFragmentManager());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.water;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (viewCreateFailed) {
            return;
        }
        Log.e("WaterFragment", "onActivityCreated");
        // initData must come first: setupViews reads mPreference for the default cup, and
        // updatePagerAdapter needs the calendar and the viewPager that setupViews assigns.
        initData();
        setupViews();
        updatePagerAdapter();
        try {
            // A failure here marks the view as failed, so onResume, onPause and onStop then skip
            // their work, and the user sees an error dialog.
            setHasOptionsMenu(true);
        } catch (Exception e) {
            e.printStackTrace();
            viewCreateFailed = true;
            TrackerLog.reportException(getActivity(), e, false);
            new ErrorDialog(getActivity()).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (viewCreateFailed) {
            return;
        }
        registerSwipeReceiver();
        registerRefreshReceiver();
        // Runs after the receivers are registered; depending on preferences it either snaps back
        // to the current date or restores the last switched date.
        restoreDate();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends the same screen name through both analytics helpers and runs even when the view
        // failed to build.
        GoogleAnalyticsHelper.sendScreenView(getActivity(), "Home(DrinkWater)");
        GoogleAnalyticsHelper.sendScreenViewWithDebug(getActivity(), "Home(DrinkWater)");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (viewCreateFailed) {
            return;
        }
        // Pauses the child-dialog helper, which is the only work done on pause.
        fragmentHelper.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (viewCreateFailed) {
            return;
        }
        // Both receivers are unregistered in onStop, though they are registered in onResume.
        unregisterSwipeReceiver();
        unregisterRefreshReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the support Fragment's private child manager field by reflection, so a later
            // attach starts with a new child manager; a missing or inaccessible field ends detach
            // with a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a new bitmap that adds the alert badge to the top-right of bm, enlarged so the badge
     * can stick out. Example: bm 96x96 and badge 32x32 give a 104x104 canvas; bm is drawn at (0,8)
     * and the badge at (72,0), so its right edge meets the canvas edge.
     */
    private Bitmap withNotificationBadge(Bitmap bm) {
        // Get icon
        Bitmap notifyIcon = BitmapFactory.decodeResource(getResources(), R.drawable.alert_new);

        // initialize canvas
        Bitmap mutableBitmap = Bitmap.createBitmap(bm.getWidth() + notifyIcon.getWidth() / 4, bm.getHeight() + notifyIcon.getHeight() / 4,
                bm.getConfig());

        // Drawing needs a mutable bitmap, so both images are drawn onto the new one rather than
        // onto bm.
        Canvas canvas = new Canvas(mutableBitmap);

        canvas.drawBitmap(bm, 0, notifyIcon.getHeight() / 4, null);
        canvas.drawBitmap(notifyIcon, bm.getWidth() - notifyIcon.getWidth() * 3 / 4, 0, null);

        // Only the decoded badge is recycled here; the caller owns bm and recycles it after the
        // result has been wrapped.
        if (notifyIcon != null && !notifyIcon.isRecycled())
            notifyIcon.recycle();

        return mutableBitmap;
    }

    private void registerSwipeReceiver() {
        // Registers only while the SwipeShowDrawer preference is on (default true);
        // hideSwipeDrawerTip turns it off, so later resumes stop listening.
        if (Preferences.getInstance(getActivity()).getBoolean("SwipeShowDrawer", true)) {
            if (!swipeReceiverRegistered) {
                if (swipeReceiver == null)
                    swipeReceiver = new SwipeDrawerReceiver(this);
                IntentFilter intentFilter = new IntentFilter("com.seltavio.drinkwaterpro.swipedrawer");
                // This is a system-wide registration on the activity, unlike the refresh receiver,
                // which uses LocalBroadcastManager.
                getActivity().registerReceiver(swipeReceiver, intentFilter);
                swipeReceiverRegistered = true;
            }
        }
    }

    private void unregisterSwipeReceiver() {
        if (swipeReceiver != null && swipeReceiverRegistered) {
            getActivity().unregisterReceiver(swipeReceiver);
            swipeReceiverRegistered = false;
        }
    }

    private void registerRefreshReceiver() {
        // A new receiver is built on each register, because unregisterRefreshReceiver nulls the
        // field.
        if (refreshReceiver == null) {
            refreshReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Recomputes the bell icon from the stored reminder state and tells the
                    // visible day page to update its reminder banner.
                    boolean isReminderOn = mPreference.isReminderOn();
                    notificationMenuItem.setIcon(isReminderOn ? R.drawable.icon_notificationon_white : R.drawable.icon_notificationoff_white);
                    DayFragment dayFragment = getDayFragment();
                    // The page is checked for isAdded because the pager may not have attached it
                    // yet.
                    if (dayFragment != null && dayFragment.isAdded())
                        dayFragment.refreshReminderBanner();
                }
            };
            IntentFilter intentFilter = new IntentFilter("com.seltavio.drinkwaterpro.refresh.reminderMode");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, intentFilter);
        }
    }

    private void unregisterRefreshReceiver() {
        if (refreshReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
            // Nulling the field lets the next registerRefreshReceiver create and register a new
            // receiver.
            refreshReceiver = null;
        }
    }

    /**
     * Refresh content of each page
     */
    private void refreshDate() {
        // Rebuilding the adapter re-centres the pager on page 1 and recomputes whether the
        // next-day page exists.
        updatePagerAdapter();
        updateTitle();
    }

    private void setupViews() {
        initPageListener();
        setupButtons();
    }

    private void updatePagerAdapter() {
        int pageCount;
        // When the calendar is on today, no future page is offered. Example: viewing today gives 2
        // pages (yesterday, today); stepping back one day gives 3 pages.
        if (DateFormatUtil.formatDate(calendar.getTime()).equals(DateFormatUtil.getTodayString())) {
            pageCount = 2;
        } else {
            pageCount = 3;
        }
        DayPagerAdapter adapter = (DayPagerAdapter) viewPager.getAdapter();
        if (adapter == null) {
            // The first call creates the adapter; later calls keep it and only change the page
            // count, and notifyDataSetChanged makes the pager re-query its pages.
            adapter = new DayPagerAdapter(getChildFragmentManager(), pageCount);
            viewPager.setAdapter(adapter);
        } else {
            adapter.setPageCount(pageCount);
            adapter.notifyDataSetChanged();
        }
        // Always jumps back to the centre without animation, so each swipe of one page moves
        // exactly one day and the pager never runs out of pages.
        viewPager.setCurrentItem(FROM_TODAY, false);
    }

    private void initPageListener() {
        viewPager = (ViewPager) getView().findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Delay the date change so that only the settled page counts
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 500);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging pauses the visible day page's listener; idle resumes it; settling
                // changes nothing, so the listener stays paused until the page stops.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    getDayFragment().pauseListener();
                } else if (state == ViewPager.SCROLL_STATE_SETTLING) {

                } else {
                    getDayFragment().resumeListener();
                }
            }
        });
    }

    protected void goToNextDay() {
        // Moves the shared calendar one day forward and applies it; setDate re-centres the pager
        // so the new day appears on page 1.
        calendar.add(Calendar.DATE, 1);
        setDate(DateFormatUtil.formatDate(calendar.getTime()));
    }

    protected void goToPreviousDay() {
        calendar.add(Calendar.DATE, -1);
        setDate(DateFormatUtil.formatDate(calendar.getTime()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Without an activity, the menu is left without the bell icon, the badge and the title.
        if (getActivity() == null)
            return;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        inflater.inflate(R.menu.home_menu, menu);
        // Items are read by position in home_menu: index 0 is taken as the notification switcher
        // and index 2 as the weight item.
        MenuItem alarmSwitcher = menu.getItem(0);
        alarmSwitcher.setIcon(mPreference.isReminderOn() ? R.drawable.icon_notificationon_white : R.drawable.icon_notificationoff_white);
        notificationMenuItem = alarmSwitcher;
        MenuItem updateWeightItem = menu.getItem(2);
        // The weight icon keeps the badge while NewUpdateWeight is unset or true; tapping that
        // item clears the flag and restores the plain icon.
        if (mPreference.getBoolean("NewUpdateWeight", true)) {
            try {
                Bitmap weight = BitmapFactory.decodeResource(getResources(), R.drawable.icon_updateweight);
                Drawable weightDrawable = new BitmapDrawable(getResources(), withNotificationBadge(weight));
                updateWeightItem.setIcon(weightDrawable);
                // The source bitmap is recycled only after withNotificationBadge has drawn it into
                // its own new bitmap.
                if (weight != null && !weight.isRecycled())
                    weight.recycle();
            } catch (Exception e) {// keep the plain icon if the badge cannot be set
            }
        }
        // The title is set here as well because the action bar title can change when the menu is
        // rebuilt.
        updateTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.update_weight:
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "updateWeight", "Tap", 0L);
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Weight", "HomeToobar", "Tap", 0L);

                refreshWeight();
                // Clearing the flag and replacing the icon at once removes the badge without
                // rebuilding the menu.
                if (mPreference.getBoolean("NewUpdateWeight", true)) {
                    mPreference.setBoolean("NewUpdateWeight", false);
                    item.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.icon_updateweight));
                }
                return true;
            case R.id.menu_today:
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "DateChange", "Today", 0L);
                goToToday();
                return true;
            case R.id.menu_yesterday:
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "DateChange", "Yesterday", 0L);
                goToYesterday();
                return true;
            case R.id.menu_custom_date:
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "DateChange", "Custom", 0L);
                showCustomDatePicker();
                return true;
            case R.id.notification_switcher:
                GoogleAnalyticsHelper.sendEventWithDebug(getActivity(), "Event", "NotificationSwitcher", "Tap", 0L);
                openNotificationSettings();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openNotificationSettings() {
        Intent intent = new Intent(getActivity(), NotificationSettingActivity.class);
        // Tells the settings screen which parent opened it; 1 is the value sent from this screen.
        intent.putExtra("ParentActivity", 1);
        getActivity().startActivity(intent);
    }

    protected void refreshWeight() {
        // The weight dialog belongs to the centred day page, so the request is forwarded there.
        getDayFragment().showUpdateWeightDialog();
    }

    private void initData() {
        mPreference = new Preferences(getActivity());
        calendar = Calendar.getInstance();
        // Records today's formatted date alongside the device's full clock time under RealDate.
        mPreference.setString("RealDate", DateFormatUtil.getTodayString() + " (" + calendar.getTime().toString() + ")");
        // The calendar starts on the app's stored current date, not the device clock; weight is
        // then saved for that date.
        calendar.setTime(DateFormatUtil.parseDate(mPreference.getCurrentDate()));
        mPreference.saveWeightForDate(mPreference.getCurrentDate());
    }

    /**
     * Single place where a new date takes effect: weight is stored for the date before the pager
     * and title are rebuilt from the calendar.
     */
    private void setDate(String date) {
        mPreference.saveWeightForDate(date);
        refreshDate();
        updateTitle();
    }

    private void setupButtons() {
        ((FloatingActionButton) getView().findViewById(R.id.add_cup)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the cup chooser once when requested, otherwise add the default cup
                GoogleAnalyticsHelper.sendEventToSecondary(getActivity(), "Event", "AddButton", "Tap");
                // ChooseDefaultCup (default false) makes the next tap open the chooser once and
                // then clears itself; every other tap adds the default cup straight away.
                if (mPreference.getBoolean("ChooseDefaultCup", false)) {
                    mPreference.setBoolean("ChooseDefaultCup", false);
                    showCupChooser();
                    GoogleAnalyticsHelper.sendEventToSecondary(getActivity(), "Event", "AddButton/ChooseDefault", "Tap");
                } else {
                    addDefaultCup();
                    GoogleAnalyticsHelper.sendEventToSecondary(getActivity(), "Event", "AddButton/AddDefault", "Tap");
                }
            }
        });
        editCupButton = (ImageButton) getView().findViewById(R.id.edit_cup);
        editCupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This tap event is sent at most once per day window, using
                // EventRecord.ONE_DAY_MILLIS.
                GoogleAnalyticsHelper.sendEventOncePerDay(getActivity(), "Event", "EditCup", "Tap", EventRecord.ONE_DAY_MILLIS, 0L);
                showCupChooser();
            }
        });
        editCupButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageButton) v).setAlpha(51);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageButton) v).setAlpha(255);
                }
                // Returning false leaves the event unconsumed, so the click listener still fires.
                return false;
            }
        });
        // Shows the stored default cup on the edit button at startup; showCupImage falls back to
        // the first ordered cup if that cup's image cannot be resolved.
        Cup defaultCup = WaterDBManager.getInstance().getCupById(getContext(), mPreference.getCupId());
        showCupImage(defaultCup);
    }

    private void addDefaultCup() {
        String defaultCupId = mPreference.getCupId();
        // Looks up the stored default cup id and adds that cup to the centred day.
        Cup cup = WaterDBManager.getInstance().getCupById(getContext(), defaultCupId);
        showCupInDay(cup);
    }

    private DayFragment getDayFragment() {
        // Finds the centred page by the tag form FragmentPagerAdapter gives a page: the pager id
        // plus position FROM_TODAY.
        return (DayFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + com.seltavio.drinkwaterpro.R.id.viewpager + ":" + FROM_TODAY);
    }

    protected void showCupInDay(Cup cup) {
        DayFragment dayFragment = getDayFragment();
        // Assumes the centre page exists; drinks always go to the day shown on page 1.
        dayFragment.onCupAdded(cup);
    }

    protected void showCustomDatePicker() {
        if (getActivity() == null)
            return;
        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                setCustomDate(year, month, day);
            }
        };
        // The picker opens on the calendar's current year, month and day.
        DateSelectDialog dateSelectDialog = new DateSelectDialog(getActivity(), datePickerListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dateSelectDialog.setTitle(getString(R.string.custom_date));
        // Shown through trackDialog rather than directly.
        trackDialog(dateSelectDialog);
    }

    protected void setCustomDate(int year, int month, int day) {
        // DatePicker months are zero-based, as Calendar expects, so they are set unchanged; the
        // log shows that zero-based value, so the third month appears as 02.
        TrackerLog.getInstance(getActivity()).logToService(String.format("Change date to %d-%02d-%02d", year, month, day));
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        setDate(DateFormatUtil.formatDate(calendar.getTime()));
    }

    private void updateTitle() {
        String currentDate = DateFormatUtil.formatDate(calendar.getTime());
        // Three cases: the stored current date gets the menu string, the day before it gets the
        // yesterday string, and any other date shows the stored switched date formatted for the
        // locale, not the calendar's own value.
        if (currentDate.equals(mPreference.getCurrentDate())) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.menu));
        } else if (currentDate.equals(DateFormatUtil.getPreviousDate(getActivity(), mPreference.getCurrentDate()))) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.yesterday));
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(DateFormatUtil.formatDateByLocale(getActivity(), mPreference.getSwitchedDate()));
        }
    }

    protected void goToYesterday() {
        TrackerLog.getInstance(getActivity()).logToService("Change date to Yesterday(" + DateFormatUtil.getYesterdayString() + ")");
        // Yesterday is counted from the device clock here, while goToToday uses the stored current
        // date.
        calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        setDate(DateFormatUtil.getYesterdayString());
    }

    protected void goToToday() {
        TrackerLog.getInstance(getActivity()).logToService("Change date to Today(" + mPreference.getCurrentDate() + ")");
        // Rebuilds the calendar from the stored current date, so today means the app's current
        // date rather than the device clock.
        calendar = Calendar.getInstance();
        calendar.setTime(DateFormatUtil.parseDate(mPreference.getCurrentDate()));
        setDate(mPreference.getCurrentDate());
    }

    private void showSwipeDrawerTip() {
        // Does nothing without an activity or a view, or once the user has turned off the swipe
        // tip.
        if (getActivity() == null
                || !Preferences.getInstance(getActivity()).getBoolean("SwipeShowDrawer", true)
                || getView() == null)
            return;
        View drawerTip = getView().findViewById(R.id.drawer_tip);
        if (drawerTip != null) {
            // The first time, drawer_tip is still a ViewStub; inflating it replaces it, so later
            // calls find the inflated layout under drawer_tip_stub in the else branch.
            final ViewStub drawerTipStub = (ViewStub) drawerTip;
            try {
                drawerTip = (RelativeLayout) drawerTipStub.inflate();
                ImageView tipImage = (ImageView) drawerTip.findViewById(R.id.drawer_help_image);
                AnimationDrawable frameAnimation = (AnimationDrawable) tipImage.getDrawable();
                // Auto-mirroring for right-to-left layouts is only set above KITKAT; the animation
                // starts either way.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    drawerTip.getBackground().setAutoMirrored(true);
                    frameAnimation.setAutoMirrored(true);
                }
                frameAnimation.start();
            } catch (Exception e) {
                // If inflating or starting the animation fails, the stub is simply made visible
                // without the animated setup.
                drawerTipStub.setVisibility(View.VISIBLE);
            }
        } else {
            drawerTip = getView().findViewById(R.id.drawer_tip_stub);
            ImageView tipImage = (ImageView) drawerTip.findViewById(R.id.drawer_help_image);
            AnimationDrawable frameAnimation = (AnimationDrawable) tipImage.getBackground();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                drawerTip.getBackground().setAutoMirrored(true);
                frameAnimation.setAutoMirrored(true);
            }
            frameAnimation.start();
        }
    }

    private void hideSwipeDrawerTip() {
        if (getActivity() == null
                || !Preferences.getInstance(getActivity()).getBoolean("SwipeShowDrawer", true))
            return;
        // Clearing the preference is permanent: the tip is not shown again and
        // registerSwipeReceiver stops registering on later resumes.
        Preferences.getInstance(getActivity()).setBoolean("SwipeShowDrawer", false);
        View drawerTip = getView().findViewById(R.id.drawer_tip);
        if (drawerTip != null) {
            ViewStub drawerTipStub = (ViewStub) drawerTip;
            // The tip is hidden either as the never-inflated stub or as the inflated layout,
            // depending on which id is still found.
            if (drawerTipStub.isShown())
                drawerTipStub.setVisibility(View.GONE);
        } else {
            drawerTip = getView().findViewById(R.id.drawer_tip_stub);
            if (drawerTip != null && drawerTip.isShown()) {
                drawerTip.setVisibility(View.GONE);
            }
        }
    }

    protected void showCupChooser() {
        // Skips when the activity is gone or finishing, or when a fragment tagged with
        // CupsFragment's class name is already present, so repeated taps do not stack choosers.
        if (getActivity() == null
                || getActivity().isFinishing()
                || getChildFragmentManager().findFragmentByTag(CupsFragment.class.getName()) != null)
            return;
        CupsFragment cupsFragment = new CupsFragment();
        cupsFragment.setListener(new CupsFragment.CupsListener() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onSelectedCupChanged(Cup selectedCup) {
                // Browsing in the chooser only changes the button image; the default cup is not
                // changed.
                showCupImage(selectedCup);
            }

            @Override
            public void onCupChosen(Cup cup) {
                AppInfo.log("dialog/defaultCup:" + cup.getId());
                // Choosing a cup makes its id the stored default, adds one drink of it to the
                // centred day and updates the button.
                mPreference.setCupId(cup.getId() + "");
                showCupInDay(cup);
                showCupImage(cup);
            }

            @Override
            public void onCustomCupSelected() {
                showCustomCupDialog();
            }

            @Override
            public void onCupLongPress(Cup cup) {
                showEditCupDialog(cup);
            }
        });
        fragmentHelper.show(cupsFragment);
    }

    private void showEditCupDialog(Cup cup) {
        if (getActivity() == null
                || getActivity().isFinishing()
                || getChildFragmentManager().findFragmentByTag(EditCupFragment.class.getName()) != null)
            return;
        EditCupFragment fragment = new EditCupFragment();
        // The edit dialog receives the long-pressed cup, and its save callback hands the edited
        // cup to deleteCup.
        fragment.setCup(cup);
        fragment.setListener(new EditCupFragment.EditCupListener() {
            @Override
            public void onDismiss() {

            }

            @Override
            public void onCupSaved(Cup cup) {
                deleteCup(cup);
            }
        });
        fragmentHelper.show(fragment);
    }

    private void deleteCup(Cup cup) {
        // Writes the cup through updateCup, then refreshes the chooser's list if it is still open
        // so the edited cup shows there.
        WaterDBManager.getInstance().updateCup(getContext(), cup);
        if (getChildFragmentManager().findFragmentByTag(CupsFragment.class.getName()) != null) {
            CupsFragment cupsFragment = (CupsFragment) getChildFragmentManager().findFragmentByTag(CupsFragment.class.getName());
            cupsFragment.refreshAdapter();
        }
    }

    private void showCustomCupDialog() {
        if (getActivity() == null
                || getActivity().isFinishing()
                || getChildFragmentManager().findFragmentByTag(CustomCupFragment.class.getName()) != null)
            return;
        CustomCupFragment fragment = new CustomCupFragment();
        fragment.setListener(new CustomCupFragment.CustomCupListener() {
            @Override
            public void onCupAdded(Cup cup) {
                // A new custom cup either reuses a stored cup with the same image and capacity or
                // is inserted as a new one.
                addOrSelectCup(cup);
            }

            @Override
            public void onDismiss() {

            }
        });
        fragmentHelper.show(fragment);
    }

    // Check if is already save in db
    private void addOrSelectCup(Cup customCup) {
        Cup sameCup = null;
        // A stored cup counts as the same when it has the same image and compareDoublesScaled at
        // scale 2 returns 0 for the capacities; the first such cup wins.
        List<Cup> sameImageCups = WaterDBManager.getInstance().getCupsByImage(getContext(), customCup.getImage());
        if (sameImageCups != null && sameImageCups.size() > 0) {
            for (Cup cup : sameImageCups) {
                if (DecimalCompare.compareDoublesScaled(customCup.getCapacity(),
                        cup.getCapacity(), 2) == 0) {
                    sameCup = cup;
                    break;
                }
            }
        }

        if (sameCup != null) {
            TrackerLog.getInstance(getContext()).logToService("Find same cup:" + sameCup.getId() + "," + sameCup.getImage() + "," + sameCup.getCapacity());
            mPreference.setCupId(sameCup.getId() + "");
            showCupInDay(sameCup);
            // Reusing a match moves it to the front of the saved order instead of adding a
            // duplicate row.
            CupOrderHelper.moveToFront(getContext(), sameCup);
        } else {
            long newCupId = WaterDBManager.getInstance().insertCup(getContext(), customCup);
            TrackerLog.getInstance(getContext()).logToService("Insert new cup:" + newCupId + "," + customCup.getImage() + "," + customCup.getCapacity());
            mPreference.setCupId(newCupId + "");
            // The new row id from insertCup is narrowed to int for the cup object, while the
            // stored default id keeps the full long as text.
            customCup.setId((int) newCupId);
            showCupInDay(customCup);

            List<Cup> orderedCups = CupOrderHelper.loadOrder(getContext());
            // A new cup is put first in the saved order so it leads the chooser's list.
            orderedCups.add(0, customCup);
            CupOrderHelper.saveOrder(getContext(), orderedCups);
        }
        // Matching requires the same image, so customCup's image is the right one for the button
        // in both cases.
        showCupImage(customCup);
    }

    private void restoreDate() {
        // With the default-tab setting on, the screen always returns to the stored current date;
        // otherwise it goes back to the last switched date.
        if (mPreference.isShowDefaultTab()) {
            if (!DateFormatUtil.formatDate(calendar.getTime()).equals(mPreference.getCurrentDate())) {
                goToToday();
            }
        } else {
            // Go to the saved switched date
            restoreSavedDate();
        }
    }

    /**
     * Should not set only by setcurrentitem, should use setDate to update pager
     * adapter
     */
    private void restoreSavedDate() {
        // Only acts when the calendar differs from the saved date, so a resume on the same day
        // does not rebuild the pager.
        if (!DateFormatUtil.formatDate(calendar.getTime()).equals(mPreference.getSwitchedDate())) {
            try {
                // The saved date is parsed as yyyy-MM-dd with an English locale; if parsing fails,
                // the error is printed and the shown date is left unchanged.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",
                        Locale.ENGLISH);
                calendar.setTime(df.parse(mPreference.getSwitchedDate()));
                setDate(mPreference.getSwitchedDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void changeDayFromPager() {
        if (getActivity() == null)
            return;
        // Reads the page the pager settled on: page 0 steps back a day, page 2 steps forward, and
        // page 1 changes nothing.
        int viewIndex = viewPager.getCurrentItem();
        if (viewIndex == FROM_PAST) {
            goToPreviousDay();
        } else if (viewIndex == FROM_FUTURE) {
            goToNextDay();
        }
    }

    /**
     * Shows or hides the swipe tip according to the ShowDrawerTip extra (default false); it
     * returns early if the weak reference has been cleared.
     */
    private class SwipeDrawerReceiver extends BroadcastReceiver {
        private WeakReference<WaterFragment> fragmentRef;

        public SwipeDrawerReceiver(WaterFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            WaterFragment fragment = fragmentRef.get();
            if (fragment == null) {
                AppInfo.log("BroadCastReceiver|FragmentNull");
                return;
            }
            if (intent.getBooleanExtra("ShowDrawerTip", false))
                fragment.showSwipeDrawerTip();
            else
                fragment.hideSwipeDrawerTip();
        }
    }

    public void showCupImage(Cup cup) {
        // Sets the edit button to the picture for this cup's image.
        try {
            editCupButton.setImageResource(ResourceHelper.getChangeCupButtonId(activity, cup.getImage()));
        } catch (Exception e) {
            // If the image cannot be resolved, the first cup in the saved order becomes the stored
            // default; with no ordered cups, the stored OrderedCupIndexes text is reported
            // instead.
            List<Cup> cups = CupOrderHelper.loadOrder(getContext());
            if (cups.size() == 0) {
                TrackerLog.reportException(getContext(), new IllegalStateException(mPreference.getString("OrderedCupIndexes", "")), false);
                return;
            }
            Cup availableCup = cups.get(0);
            mPreference.setCupId(availableCup.getId() + "");
            try {
                // A failure with the fallback cup as well is only reported, leaving the button
                // image unchanged.
                editCupButton.setImageResource(ResourceHelper.getChangeCupButtonId(activity, availableCup.getImage()));
            } catch (Exception ex) {
                TrackerLog.reportException(getContext(), ex, false);
            }
        }
    }
}
