/*
 * Detects phones whose vendor software may block the app's background reminders, and builds a
 * dialog that sends the user to that vendor's auto-start or app-protection settings screen. The
 * constructor fills parallel maps keyed by launcher package: settings screens, text and tutorial
 * links. isNoReminderDevice and findTipEntry match the current launcher, an installed Lenovo
 * security package or the build manufacturer against those maps. The entry findTipEntry returns is
 * what showNoReminderTip or showCountdownTipDialog renders. Huawei gets a two-step flow, tracked
 * in fields or preferences. The date stored under NoReminderTip and a gap after the notify date
 * limit how often the tip comes back.
 */
package com.seltavio.drinkwaterpro.util;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.AppUtils;
import com.seltavio.common.DialogHelper;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.developer.UsageTimes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance holds strings resolved from the context's resources when it is built. The maps are
 * filled only in the constructor and are not changed by any later method.
 */
public class AutoStartTipManager {
    /**
     * Key of the Huawei entry in every map. Comparisons against it switch on the two-step flow,
     * which shows a protected-apps button beside the auto-start button.
     */
    private final String huaweiPackage = "com.huawei.android.launcher";
    /**
     * Maps an upper-case manufacturer name to a launcher key. It is matched with contains against
     * the upper-cased Build.MANUFACTURER, so any manufacturer string that includes the name also
     * matches. Lenovo has no row here and is found only through its launcher or its security
     * package.
     */
    private final HashMap<String, String> manufacturerToLauncher = new HashMap<>();
    /**
     * Maps a launcher key to the settings screens that are tried in list order. Every key here
     * also has a title, message and button text, so an entry returned by findTipEntry can always
     * be rendered.
     */
    private HashMap<String, List<ComponentName>> settingsActivities = new HashMap<>();
    /**
     * Only the Huawei key has a row. Its single component is the protected-apps screen used by
     * canOpenProtectedApps and by the protected-apps button.
     */
    private HashMap<String, List<ComponentName>> protectedAppsActivities = new HashMap<>();
    private Context context;
    private HashMap<String, String> tipTitles = new HashMap<>();
    private HashMap<String, String> tipMessages = new HashMap<>();
    private HashMap<String, String> positiveButtonTexts = new HashMap<>();
    /**
     * In-memory completion flags for the Huawei steps of showNoReminderTip; that dialog closes
     * once both are true. showCountdownTipDialog keeps the same state in the AutoStart and
     * ProtectedApps preferences instead.
     */
    private boolean autoStartDone;
    private boolean protectedAppsDone;
    /**
     * Only launchers listed here get the tutorial button and the dismiss icon. Their dialog also
     * hides the message text and the negative button wrapper.
     */
    private HashMap<String, String> tutorialUrls = new HashMap<>();
    private DialogHelper dialogStyler;

    /**
     * Every string is resolved here through context.getString. Titles take the device name as a
     * format argument, and messages take the vendor step text and the app name. Samsung is the
     * exception: its message is a single step string formatted only with the app name.
     */
    public AutoStartTipManager(Context context, DialogHelper style) {
        this.context = context;
        this.dialogStyler = style;
        ComponentName com2 = new ComponentName("com.huawei.systemmanager","com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
        ComponentName com3 = new ComponentName("com.huawei.systemmanager","com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        ComponentName com4 = new ComponentName("com.huawei.systemmanager","com.huawei.systemmanager.SystemManagerMainActivity");
        List<ComponentName> hwComs = new ArrayList<>();
        hwComs.add(com2);
        hwComs.add(com3);
        hwComs.add(com4);
        ComponentName com5 = new ComponentName("com.huawei.systemmanager","com.huawei.systemmanager.optimize.process.ProtectActivity");
        List<ComponentName> hwComs2 = new ArrayList<>();
        hwComs2.add(com5);

        // Huawei lists three settings screens, which are tried in order until one starts.
        // canOpenAutoStartSettings checks only the first two of them.
        settingsActivities.put("com.huawei.android.launcher",hwComs);
        protectedAppsActivities.put("com.huawei.android.launcher",hwComs2);
        tipTitles.put("com.huawei.android.launcher",this.context.getString(R.string.notification_enable_tip_title,this.context.getString(R.string.device_name_hw)));
        tipMessages.put("com.huawei.android.launcher",this.context.getString(R.string.notification_enable_tip, this.context.getString(R.string.notification_enable_step_hw),this.context.getString(R.string.app_name)));
        positiveButtonTexts.put("com.huawei.android.launcher", this.context.getString(R.string.notification_enable_hw));
        manufacturerToLauncher.put("HUAWEI","com.huawei.android.launcher");
        tutorialUrls.put("com.huawei.android.launcher", "https://youtu.be/6AalmrUWoFU");

        ComponentName com6 = new ComponentName("com.miui.securitycenter","com.miui.permcenter.autostart.AutoStartManagementActivity");
        List<ComponentName> miuiComs = new ArrayList<>();
        miuiComs.add(com6);
        settingsActivities.put("com.miui.home",miuiComs);
        tipTitles.put("com.miui.home",this.context.getString(R.string.notification_enable_tip_title,this.context.getString(R.string.device_name_mi)));
        tipMessages.put("com.miui.home",this.context.getString(R.string.notification_enable_tip, this.context.getString(R.string.notification_enable_step_mi),this.context.getString(R.string.app_name)));
        positiveButtonTexts.put("com.miui.home",this.context.getString(R.string.notification_enable_mi));
        manufacturerToLauncher.put("XIAOMI","com.miui.home");

        ComponentName com7 = new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity");
        List<ComponentName> asusComs = new ArrayList<>();
        asusComs.add(com7);
        settingsActivities.put("com.asus.launcher",asusComs);
        tipTitles.put("com.asus.launcher",this.context.getString(R.string.notification_enable_tip_title, this.context.getString(R.string.device_name_asus)));
        tipMessages.put("com.asus.launcher",this.context.getString(R.string.notification_enable_tip,this.context.getString(R.string.notification_enable_step_asus),this.context.getString(R.string.app_name)));
        positiveButtonTexts.put("com.asus.launcher",this.context.getString(R.string.notification_enable_asus));
        manufacturerToLauncher.put("ASUS","com.asus.launcher");

        ComponentName com8 = new ComponentName("com.lenovo.safecenter", "com.lenovo.performancecenter.performance.BootSpeedActivity");
        List<ComponentName> lenovoComs = new ArrayList<>();
        lenovoComs.add(com8);
        settingsActivities.put("com.lenovo.launcher",lenovoComs);
        tipTitles.put("com.lenovo.launcher",this.context.getString(R.string.notification_enable_tip_title,this.context.getString(R.string.device_name_lenovo)));
        tipMessages.put("com.lenovo.launcher",this.context.getString(R.string.notification_enable_tip, this.context.getString(R.string.notification_enable_step_lenovo),this.context.getString(R.string.app_name)));
        positiveButtonTexts.put("com.lenovo.launcher",this.context.getString(R.string.notification_enable_lenovo));

        // The list variable is reused for a second Lenovo entry, keyed by the security app's
        // package. findTipEntry and isNoReminderDevice reach this entry by checking whether that
        // package is installed, not by matching the launcher.
        lenovoComs = new ArrayList<>();
        ComponentName com9 = new ComponentName("com.lenovo.security", "com.lenovo.security.homepage.HomePageActivity");
        lenovoComs.add(com9);
        settingsActivities.put("com.lenovo.security",lenovoComs);
        tipTitles.put("com.lenovo.security",this.context.getString(R.string.notification_enable_tip_title,this.context.getString(R.string.device_name_lenovo)));
        tipMessages.put("com.lenovo.security",this.context.getString(R.string.notification_enable_tip, this.context.getString(R.string.notification_enable_step_lenovo2),this.context.getString(R.string.app_name)));
        positiveButtonTexts.put("com.lenovo.security",this.context.getString(R.string.notification_enable_lenovo2));

        ComponentName com10 = new ComponentName("com.iqoo.secure", "com.iqoo.secure.MainGuideActivity");
        List<ComponentName> vivoComs = new ArrayList<>();
        vivoComs.add(com10);
        settingsActivities.put("com.bbk.launcher2",vivoComs);
        tipTitles.put("com.bbk.launcher2",this.context.getString(R.string.notification_enable_tip_title,this.context.getString(R.string.device_name_vivo)));
        tipMessages.put("com.bbk.launcher2",this.context.getString(R.string.notification_enable_tip, this.context.getString(R.string.notification_enable_step_vivo),this.context.getString(R.string.app_name)));
        positiveButtonTexts.put("com.bbk.launcher2",this.context.getString(R.string.notification_enable_vivo));
        manufacturerToLauncher.put("VIVO","com.bbk.launcher2");

        ComponentName com11 = new ComponentName("com.color.safecenter", "com.color.safecenter.permission.startup.StartupAppListActivity");
        List<ComponentName> oppoComs = new ArrayList<>();
        oppoComs.add(com11);
        settingsActivities.put("com.oppo.launcher",oppoComs);
        tipTitles.put("com.oppo.launcher",this.context.getString(R.string.notification_enable_tip_title,this.context.getString(R.string.device_name_oppo)));
        tipMessages.put("com.oppo.launcher",this.context.getString(R.string.notification_enable_tip, this.context.getString(R.string.notification_enable_step_oppo),this.context.getString(R.string.app_name)));
        positiveButtonTexts.put("com.oppo.launcher",this.context.getString(R.string.notification_enable_oppo));
        manufacturerToLauncher.put("OPPO","com.oppo.launcher");

        // Samsung is registered only on Samsung builds, and only when one of the two device-care
        // screens resolves. The dashboard screen is checked first, and each choice brings its own
        // message and tutorial link. When neither screen resolves, a Samsung device gets no entry
        // and no manufacturer row.
        if ("SAMSUNG".equalsIgnoreCase(Build.MANUFACTURER)) {
            List<ComponentName> samsungComs = new ArrayList<>();
            ComponentName com12 = new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.dashboard.SmartManagerDashBoardActivity");
            ComponentName com13 = new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.scoreboard.ScoreBoardActivity");
            if (isActivityAvailable(com12)) {
                // The list is put into the map before the component is added. The map holds the
                // same list object, so the entry still ends up containing the component.
                settingsActivities.put("com.sec.android.app.launcher", samsungComs);
                tipTitles.put("com.sec.android.app.launcher",this.context.getString(R.string.notification_enable_tip_title,this.context.getString(R.string.device_name_samsung)));
                samsungComs.add(com12);
                tipMessages.put("com.sec.android.app.launcher", this.context.getString(R.string.notification_enable_step_samsung,this.context.getString(R.string.app_name)));
                positiveButtonTexts.put("com.sec.android.app.launcher",this.context.getString(R.string.notification_enable_samsung));
                manufacturerToLauncher.put("SAMSUNG","com.sec.android.app.launcher");
                tutorialUrls.put("com.sec.android.app.launcher", "https://youtu.be/VSWetdENAgU");
            }else if (isActivityAvailable(com13)) {
                settingsActivities.put("com.sec.android.app.launcher", samsungComs);
                tipTitles.put("com.sec.android.app.launcher",this.context.getString(R.string.notification_enable_tip_title,this.context.getString(R.string.device_name_samsung)));
                samsungComs.add(com13);
                tipMessages.put("com.sec.android.app.launcher", this.context.getString(R.string.notification_enable_step_samsung2,this.context.getString(R.string.app_name)));
                positiveButtonTexts.put("com.sec.android.app.launcher",this.context.getString(R.string.notification_enable_samsung));
                manufacturerToLauncher.put("SAMSUNG","com.sec.android.app.launcher");
                tutorialUrls.put("com.sec.android.app.launcher", "https://youtu.be/SQzBPDE_E-4");
            }
        }
    }

    /**
     * Answers whether any tip entry applies, without the date and preference checks of
     * findTipEntry. A matching launcher returns true even when none of its screens resolve, and an
     * installed Lenovo security package also returns true. Otherwise a manufacturer match returns
     * true only if shouldSkipEntry finds one of its screens available.
     */
    public boolean isNoReminderDevice() {
        String currentLauncher = AppUtils.getCurrentLauncher(context);
        for (Map.Entry<String, List<ComponentName>> entry:settingsActivities.entrySet()) {
            if (currentLauncher.equals(entry.getKey())) {
                return true;
            }
        }

        if (!AppUtils.isPackageInstalled(context,"com.lenovo.security")) {
            String manufachture = android.os.Build.MANUFACTURER.toUpperCase();
            // HashMap iteration order is not specified. If a manufacturer string contained two
            // names, the first match whose screens resolve returns true.
            for(Map.Entry<String, String> entry: manufacturerToLauncher.entrySet()) {
                if (manufachture.contains(entry.getKey())) {
                    Map.Entry<String, List<ComponentName>> customEntry = findEntryByLauncher(entry.getValue());
                    if (!shouldSkipEntry(customEntry))
                        return true;
                }
            }
            return false;
        }else{
            return true;
        }
    }

    /**
     * Picks the entry to show, or returns null. isFirstCall skips the daily limit and the Huawei
     * both-done check. The search runs launcher first, then the Lenovo security package, then the
     * manufacturer, and only the manufacturer path checks that a screen resolves. Any exception,
     * including a date parse failure inside shouldShowTipToday, is printed and yields null.
     */
    public Map.Entry<String, List<ComponentName>> findTipEntry(boolean isFirstCall) {
        try {
            TrackerLog log = TrackerLog.getInstance(context.getApplicationContext());
            String currentLauncher = AppUtils.getCurrentLauncher(context);
            // The launcher and the manufacturer go both to logcat and to the tracker service, so
            // the inputs that decided the match appear in the tracker log.
            Log.e("launcher", currentLauncher);
            log.logToService("Launcher:" + currentLauncher);
            if (!isFirstCall) {
                if (!shouldShowTipToday()) {
                    return null;
                }
            }
            boolean isKnownLauncher = false;
            Preferences prefs = Preferences.getInstance(context);
            for (Map.Entry<String, List<ComponentName>> entry : settingsActivities.entrySet()) {
                if (currentLauncher.equals(entry.getKey())) {
                    // On later calls, a Huawei launcher with both steps recorded in preferences
                    // gets no tip. On the first call the entry is returned regardless.
                    if ("com.huawei.android.launcher".equals(entry.getKey()) && !isFirstCall) {
                        if (prefs.getBoolean("AutoStart", false) && prefs.getBoolean("ProtectedApps", false)) {
                            return null;
                        }
                    }
                    return entry;
                }
            }

            // isKnownLauncher is set only here, and the closing log reports it. On a later call,
            // the same shouldShowTipToday check already passed at the top. So the entry is skipped
            // here only if the preferences changed between the two calls.
            if (AppUtils.isPackageInstalled(context, "com.lenovo.security")) {
                log.logToService("Find lenovo SecurityIt");
                for (Map.Entry<String, List<ComponentName>> entry : settingsActivities.entrySet()) {
                    if ("com.lenovo.security".equals(entry.getKey())) {
                        isKnownLauncher = true;
                        if (isFirstCall || shouldShowTipToday()) {
                            return entry;
                        }
                    }
                }
            }

            String manufachture = android.os.Build.MANUFACTURER.toUpperCase();
            Log.e("Manufacture", manufachture);
            log.logToService("Manufacture:" + manufachture);
            for (Map.Entry<String, String> entry : manufacturerToLauncher.entrySet()) {
                if (manufachture.contains(entry.getKey())) {
                    Map.Entry<String, List<ComponentName>> customEntry = findEntryByLauncher(entry.getValue());
                    // A matched manufacturer whose screens all fail to resolve ends the search
                    // with null. The remaining manufacturer rows are not tried.
                    if (shouldSkipEntry(customEntry)) {
                        return null;
                    }
                    // A device matched as Huawei by manufacturer gets the same both-steps-done
                    // suppression as the launcher path, again only on later calls.
                    if (!isFirstCall && entry.getKey().contains("HUAWEI") && prefs.getBoolean("AutoStart", false)
                            && prefs.getBoolean("ProtectedApps", false)) {
                        customEntry = null;
                    }
                    return customEntry;
                }
            }

            if (isKnownLauncher) {
                log.logToService("This device is in known no reminder device list but reminder works all right");
            } else {
                log.logToService("This device is not in known no reminder devices list.");
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true when none of the entry's settings screens resolve. For the Huawei key the
     * protected-apps screen also counts, so a Huawei device that offers only that screen is not
     * skipped. Expects a non-null entry.
     */
    private boolean shouldSkipEntry(Map.Entry<String, List<ComponentName>> customEntry) {
        boolean skip = true;
        for (ComponentName name : customEntry.getValue()) {
            if (isActivityAvailable(name)) {
                skip = false;
                break;
            }
        }
        if (skip && customEntry.getKey().equals(huaweiPackage)) {
            for (ComponentName com : protectedAppsActivities.get(huaweiPackage)) {
                if (isActivityAvailable(com)) {
                    skip = false;
                    break;
                }
            }
        }
        return skip;
    }

    /**
     * A linear search by key that returns the map's own entry, or null when the launcher has no
     * row. Every value in manufacturerToLauncher has a row in settingsActivities.
     */
    private Map.Entry<String, List<ComponentName>> findEntryByLauncher(String launcher){
        for (Map.Entry<String, List<ComponentName>> entry : settingsActivities.entrySet()) {
            if (entry.getKey().equals(launcher)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * True for the Huawei launcher, or for any manufacturer string containing HUAWEI, but only
     * when shouldShowTipToday also says the tip is due.
     */
    public boolean isCurrentLauncherHuawei() {
        String currentLauncher = AppUtils.getCurrentLauncher(context);
        String manufacture = android.os.Build.MANUFACTURER.toUpperCase();
        return (huaweiPackage.equals(currentLauncher)||
                (manufacture != null && manufacture.contains("HUAWEI")))
                && shouldShowTipToday();
    }

    /**
     * No tip is due when today's or yesterday's reminder mode is 0. Otherwise the tip is due when
     * the date stored under NoReminderTip differs from the current date and the current date is at
     * least two days after the notify date. When nothing is stored yet, the notify date stands in
     * for the stored date. Example: notify date three days ago and tip last shown yesterday gives
     * a differing date and a gap of 3, so the tip is due. A notify date of yesterday gives a gap
     * of 1, so it is not.
     */
    private boolean shouldShowTipToday(){
        Preferences preferences = Preferences.getInstance(context);
        if (preferences.getTodayReminderMode() == 0 || preferences.getYesterdayReminderMode() == 0) {
            return false;
        }
        String lastShowDate = preferences.getString("NoReminderTip", preferences.getNotifyDate());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(UsageTimes.getInstance().getStartUseTime(context));
        // This is a plain string comparison, so the stored value must use the same format as
        // getCurrentDate to ever match.
        boolean isNotToday = !preferences.getCurrentDate().equals(lastShowDate);

        // Both dates must match yyyy-MM-dd, or Joda's parse throws IllegalArgumentException.
        // findTipEntry catches that exception; isCurrentLauncherHuawei does not.
        org.joda.time.format.DateTimeFormatter fmt = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd");
        org.joda.time.LocalDate notificationDate = org.joda.time.LocalDate.parse(preferences.getNotifyDate(), fmt);
        org.joda.time.LocalDate currentDate = org.joda.time.LocalDate.parse(preferences.getCurrentDate(), fmt);

        // Not shown yet today, and at least two days between the notify date and today
        org.joda.time.Days duration = org.joda.time.Days.daysBetween(notificationDate, currentDate);
        return isNotToday && duration.getDays() >= 2;
    }

    /**
     * Callbacks of showCountdownTipDialog. Accepted fires when every step is done and the dialog
     * is dismissed. Dismissed fires from the cancel listener, which a plain dismiss() does not
     * trigger.
     */
    public interface AutoStartTipListener {
        void onTipAccepted(Map.Entry<String, List<ComponentName>> result);
        void onTipDismissed(Map.Entry<String, List<ComponentName>> result);
    }

    /**
     * Builds the tip dialog for an entry with no countdown and no preference writes. Huawei
     * completion is kept in the autoStartDone and protectedAppsDone fields, and only analytics
     * record the user's choices.
     */
    public void showNoReminderTip(final Map.Entry<String, List<ComponentName>> entry) {
        TrackerLog tracker = TrackerLog.getInstance(context);
        tracker.logToService("Show no reminder tip dialog");
        // Resetting both flags makes each Huawei dialog start with both steps pending. The Huawei
        // block below marks a step done at once if its screen is unavailable.
        if (huaweiPackage.equals(entry.getKey())) {
            autoStartDone = false;
            protectedAppsDone = false;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final Dialog dialog = dialogBuilder.create();
        dialogStyler.applyStyle(dialog);
        // The content comes from no_reminder_dialog, which showCountdownTipDialog also uses; the
        // views below are looked up by id inside it.
        dialog.setContentView(R.layout.no_reminder_dialog);

        ImageView animationView = dialog.findViewById(R.id.enable_anim_view);
        animationView.setBackgroundResource(R.drawable.enable_background_running);
        // The cast requires enable_background_running to be an animation-list drawable; any other
        // drawable type throws ClassCastException here.
        final AnimationDrawable frameAnimation =
                (AnimationDrawable) animationView.getBackground();
        frameAnimation.start();

        TextView title = dialog.findViewById(R.id.title);

        TextView message = dialog.findViewById(R.id.message);

        title.setText(tipTitles.get(entry.getKey()));
        message.setText(tipMessages.get(entry.getKey()));

        TextView positiveText = dialog.findViewById(R.id.positive_text);
        positiveText.setText(positiveButtonTexts.get(entry.getKey()));

        TextView timerText = dialog.findViewById(R.id.timer_text);
        ImageView img = dialog.findViewById(R.id.dismiss_btn);
        // The dismiss icon is tinted gray by multiplying with gray_e0. It and the tutorial button
        // start hidden and appear only when a tutorial link exists.
        img.setColorFilter(dialog.getContext().getResources().getColor(R.color.gray_e0), PorterDuff.Mode.MULTIPLY);
        TextView playTutorial = dialog.findViewById(R.id.tutorial_btn);

        img.setVisibility(View.GONE);
        playTutorial.setVisibility(View.GONE);


        // linearLayout and autoStartLayout look up the same positive_layout view, so changes made
        // through either name affect one view. Clicks for this button are handled on
        // positive_cover.
        FrameLayout linearLayout = dialog.findViewById(R.id.positive_layout);
        final View positiveLayout = dialog.findViewById(R.id.positive_cover);
        final FrameLayout autoStartLayout = (FrameLayout)dialog.findViewById(R.id.positive_layout);

        // Both buttons start gray; the code near the end turns pending steps green.
        linearLayout.setBackgroundResource(R.drawable.gray_round_no_reminder_rectangle);

        final FrameLayout backgroundRunningLayout = dialog.findViewById(R.id.background_running_layout);
        backgroundRunningLayout.setBackgroundResource(R.drawable.gray_round_no_reminder_rectangle);

        final View backgroundRunningCover = dialog.findViewById(R.id.background_running_cover);

        final View negativeLayout = dialog.findViewById(R.id.negative_layout);

        final View negativeLayout2 = dialog.findViewById(R.id.negative_layout_wrapper);
        final TrackerLog mTracker = TrackerLog.getInstance(context.getApplicationContext());
        // A step whose screen does not resolve is hidden and counted as done, so the dialog can
        // close after the other step alone.
        if (huaweiPackage.equals(entry.getKey())) {
            boolean canProtectedApps = canOpenProtectedApps();
            boolean canAutoStart = canOpenAutoStartSettings();
            if (canProtectedApps) {
                backgroundRunningLayout.setVisibility(View.VISIBLE);
                backgroundRunningCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTracker.logToService("User clicked protected apps");
                        GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTipAction", entry.getKey(), "ProtectedApp");
                        GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTipAction/Setting", entry.getKey(), "ProtectedApp");
                        boolean success = false;
                        // Components are tried in order. startActivity throws when a component is
                        // missing, and the catch moves on to the next one. If all fail, the
                        // general system settings screen opens instead.
                        for (ComponentName com : protectedAppsActivities.get(huaweiPackage)) {
                            try {
                                Intent intent = new Intent();
                                intent.setComponent(com);
                                context.startActivity(intent);
                                success = true;
                                mTracker.logToService("openActivity:" + com.getClassName());
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (!success) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                context.startActivity(intent);
                                mTracker.logToService("openActivity:System setting");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The step counts as done after the attempt, whether or not a vendor
                        // screen actually opened. Its button turns gray, and the dialog closes if
                        // auto-start is done as well.
                        protectedAppsDone = true;
                        backgroundRunningLayout.setBackgroundResource(R.drawable.gray_round_no_reminder_rectangle);
                        if (protectedAppsDone && autoStartDone) {
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                protectedAppsDone = true;
                backgroundRunningLayout.setVisibility(View.GONE);
            }

            if (canAutoStart) {
                autoStartLayout.setVisibility(View.VISIBLE);
            } else {
                autoStartDone = true;
                autoStartLayout.setVisibility(View.GONE);
            }
        }

        // Opens the entry's settings screens with the same try-in-order and system-settings
        // fallback. Non-Huawei entries close at once. Huawei marks auto-start done and closes only
        // if protected apps is done too.
        positiveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean success = false;
                for (ComponentName com : entry.getValue()) {
                    try {
                        Intent intent = new Intent();
                        intent.setComponent(com);
                        context.startActivity(intent);
                        success = true;
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!success) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTipAction", entry.getKey(), "Go");
                GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTipAction/Setting", entry.getKey(), "Go");
                if (huaweiPackage.equals(entry.getKey())) {
                    autoStartDone = true;
                    autoStartLayout.setBackgroundResource(R.drawable.gray_round_no_reminder_rectangle);
                    if (autoStartDone && protectedAppsDone) {
                        dialog.dismiss();
                    }
                } else {
                    dialog.dismiss();
                }
            }});

        negativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }});

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTipAction",entry.getKey(),"Cancel");
                GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTipAction/Setting",entry.getKey(),"Cancel");
            }
        });

        // With a tutorial link, the negative button and the message are replaced by a dismiss icon
        // and a play button. The icon calls cancel like the negative button does, so the cancel
        // analytics still run.
        if (tutorialUrls.containsKey(entry.getKey())) {
            img.setVisibility(View.VISIBLE);
            playTutorial.setVisibility(View.VISIBLE);
            negativeLayout2.setVisibility(View.GONE);
            message.setVisibility(View.GONE);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            playTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTutorialVideo(context, tutorialUrls.get(entry.getKey()), entry.getKey());
                }
            });
        }

        dialog.setCancelable(true);
        // Pending steps turn green. For Huawei, a step hidden above was already marked done and
        // keeps its gray background.
        if (!autoStartDone) {
            linearLayout.setBackgroundResource(R.drawable.green_round_rectangle);
        }
        if (!protectedAppsDone) {
            backgroundRunningLayout.setBackgroundResource(R.drawable.green_round_rectangle);
        }

        positiveLayout.setEnabled(true);
        negativeLayout.setEnabled(true);
        backgroundRunningLayout.setEnabled(true);

        // This dialog never counts down, so the timer text stays hidden. The NoReminderTip event
        // is sent once per built dialog.
        timerText.setVisibility(View.GONE);
        GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTip", entry.getKey(), "");
    }

    /**
     * Builds the same dialog as showNoReminderTip, but keeps Huawei progress in the AutoStart and
     * ProtectedApps preferences. It stores the current date under NoReminderTip when the tip is
     * accepted and reports to an optional listener. With isCreateCount, the controls stay locked
     * behind a ten-second countdown. Analytics tag actions as Guide when a countdown ran and as
     * DailyCheck otherwise.
     */
    public void showCountdownTipDialog(boolean isCreateCount, final Map.Entry<String, List<ComponentName>> entry,
                                        final AutoStartTipListener listener) {
        TrackerLog tracker = TrackerLog.getInstance(context);
        tracker.logToService("Show no reminder tip dialog");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final Dialog dialog = dialogBuilder.create();
        dialogStyler.applyStyle(dialog);
        dialog.setContentView(R.layout.no_reminder_dialog);

        ImageView animationView = dialog.findViewById(R.id.enable_anim_view);
        animationView.setBackgroundResource(R.drawable.enable_background_running);
        final AnimationDrawable frameAnimation =
                (AnimationDrawable) animationView.getBackground();
        frameAnimation.start();

        TextView title = dialog.findViewById(R.id.title);

        TextView message = dialog.findViewById(R.id.message);

        title.setText(tipTitles.get(entry.getKey()));
        message.setText(tipMessages.get(entry.getKey()));

        TextView positiveText = dialog.findViewById(R.id.positive_text);
        positiveText.setText(positiveButtonTexts.get(entry.getKey()));

        TextView timerText = dialog.findViewById(R.id.timer_text);
        ImageView img = dialog.findViewById(R.id.dismiss_btn);
        img.setColorFilter(dialog.getContext().getResources().getColor(R.color.gray_e0), PorterDuff.Mode.MULTIPLY);
        TextView playTutorial = dialog.findViewById(R.id.tutorial_btn);

        img.setVisibility(View.GONE);
        playTutorial.setVisibility(View.GONE);


        // autoStartLayout and autoStartLayout2 are the same positive_layout view.
        final FrameLayout autoStartLayout = dialog.findViewById(R.id.positive_layout);
        final View positiveLayout = dialog.findViewById(R.id.positive_cover);
        final FrameLayout autoStartLayout2 = (FrameLayout)dialog.findViewById(R.id.positive_layout);

        autoStartLayout.setBackgroundResource(R.drawable.gray_round_no_reminder_rectangle);

        final FrameLayout backgroundRunningLayout = dialog.findViewById(R.id.background_running_layout);
        backgroundRunningLayout.setBackgroundResource(R.drawable.gray_round_no_reminder_rectangle);

        final View backgroundRunningCover = dialog.findViewById(R.id.background_running_cover);

        final Preferences prefs = Preferences.getInstance(context);

        final View negativeLayout2 = dialog.findViewById(R.id.negative_layout_wrapper);
        TrackerLog.getInstance(context.getApplicationContext());
        // The layout that stays gray while the countdown runs
        FrameLayout countdownLayout;
        // Chooses the button that carries the countdown. Huawei with both screens and no step done
        // uses the auto-start button. With one step already done it uses the protected-apps button
        // and turns the countdown off. With only protected apps it uses that button and its own
        // timer text. Otherwise, like every non-Huawei entry, it uses the auto-start button.
        if (huaweiPackage.equals(entry.getKey())) {
            boolean canProtectedApps = canOpenProtectedApps();
            boolean canAutoStart = canOpenAutoStartSettings();
            if (canProtectedApps) {
                backgroundRunningLayout.setVisibility(View.VISIBLE);
                if (canAutoStart) {
                    if (!prefs.getBoolean("AutoStart", false) && !prefs.getBoolean("ProtectedApps", false)) {
                        countdownLayout = autoStartLayout;
                    } else {
                        countdownLayout = backgroundRunningLayout;
                        // One step is already done, so no countdown
                        isCreateCount = false;
                    }
                } else {
                    // Swapping timerText moves the countdown digits onto the protected-apps
                    // button, because the auto-start button is hidden further down.
                    timerText = dialog.findViewById(R.id.background_timer_text);
                    countdownLayout = backgroundRunningLayout;
                }
                // The click handler sees isCreateCount after the reset above, so a dialog opened
                // with one step done is tagged DailyCheck.
                final boolean finalShowGuide = isCreateCount;
                backgroundRunningCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTipAction", entry.getKey(), "ProtectedApp");
                        if (finalShowGuide)
                            GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTipAction/Guide", entry.getKey(), "ProtectedApp");
                        else
                            GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTipAction/DailyCheck", entry.getKey(), "ProtectedApp");
                        boolean success = false;
                        // Unlike showNoReminderTip, unresolved components are skipped before
                        // startActivity is called. If none resolves, the system settings screen
                        // opens.
                        for (ComponentName com : protectedAppsActivities.get(huaweiPackage)) {
                            try {
                                if (!isActivityAvailable(com)) {
                                    continue;
                                }
                                Intent intent = new Intent();
                                intent.setComponent(com);
                                context.startActivity(intent);
                                success = true;
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (!success) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The preference is set even when only the system settings fallback
                        // opened. When auto-start is also recorded, the dialog closes and today's
                        // date is stored, so shouldShowTipToday stays false for the rest of the
                        // day. The listener then receives onTipAccepted.
                        prefs.setBoolean("ProtectedApps", true);
                        backgroundRunningLayout.setBackgroundResource(R.drawable.gray_round_no_reminder_rectangle);
                        if (prefs.getBoolean("AutoStart", false) && prefs.getBoolean("ProtectedApps", false)) {
                            dialog.dismiss();
                            prefs.setString("NoReminderTip", prefs.getCurrentDate());
                            if (listener != null) {
                                listener.onTipAccepted(entry);
                            }
                        }
                    }
                });
            } else {
                // Without a protected-apps screen, that step is recorded as done in preferences,
                // so a single auto-start tap completes the flow. The auto-start branch below does
                // the same in the other direction.
                prefs.setBoolean("ProtectedApps", true);
                backgroundRunningLayout.setVisibility(View.GONE);
                countdownLayout = autoStartLayout;
            }

            if (canAutoStart) {
                autoStartLayout2.setVisibility(View.VISIBLE);
            } else {
                Preferences p = Preferences.getInstance(context);
                p.setBoolean("AutoStart", true);
                autoStartLayout2.setVisibility(View.GONE);
            }
        } else {
            countdownLayout = autoStartLayout;
        }

        final View negativeLayout = dialog.findViewById(R.id.negative_layout);

        // Captured after the Huawei branch may have cleared isCreateCount, for use by the click
        // handler below.
        final boolean finalIsCreateCount = isCreateCount;
        positiveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean success = false;
                for (ComponentName com : entry.getValue()) {
                    try {
                        if (!isActivityAvailable(com)) {
                            continue;
                        }
                        Intent intent = new Intent();
                        intent.setComponent(com);
                        context.startActivity(intent);
                        success = true;
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!success) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTipAction", entry.getKey(), "Go");
                if (finalIsCreateCount)
                    GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTipAction/Guide", entry.getKey(), "Go");
                else
                    GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTipAction/DailyCheck", entry.getKey(), "Go");
                // The Huawei path marks auto-start in preferences and closes only when protected
                // apps is also recorded. Other entries close, store the date and notify the
                // listener right away.
                if (huaweiPackage.equals(entry.getKey())) {
                    prefs.setBoolean("AutoStart", true);
                    autoStartLayout.setBackgroundResource(R.drawable.gray_round_no_reminder_rectangle);
                    if (prefs.getBoolean("AutoStart", false) && prefs.getBoolean("ProtectedApps", false)) {
                        dialog.dismiss();
                        prefs.setString("NoReminderTip", prefs.getCurrentDate());
                        if (listener != null) {
                            listener.onTipAccepted(entry);
                        }
                    }
                } else {
                    dialog.dismiss();
                    prefs.setString("NoReminderTip", prefs.getCurrentDate());
                    if (listener != null) {
                        listener.onTipAccepted(entry);
                    }
                }
            }
        });

        negativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // Cancelling a Huawei tip outside first boot clears both step preferences, so partial
        // progress is lost and the next tip starts with both steps pending. A cancel comes from
        // the negative button, the dismiss icon or the back key once the dialog is cancelable. The
        // dismiss() on acceptance never reaches this listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (!prefs.isFirstBoot() && huaweiPackage.equals(entry.getKey())) {
                    resetAutoStartFlags();
                }
                GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTipAction", entry.getKey(), "Cancel");
                if (finalIsCreateCount)
                    GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTipAction/Guide", entry.getKey(), "Cancel");
                else
                    GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTipAction/DailyCheck", entry.getKey(), "Cancel");
                if (listener != null) {
                    listener.onTipDismissed(entry);
                }
            }
        });

        // While the countdown runs the dialog cannot be cancelled and every control is disabled,
        // so nothing responds for ten seconds.
        if (isCreateCount) {
            dialog.setCancelable(false);
            countdownLayout.setBackgroundResource( R.drawable.gray_round_no_reminder_rectangle);

            positiveLayout.setEnabled(false);
            negativeLayout.setEnabled(false);
            backgroundRunningLayout.setEnabled(false);
            backgroundRunningCover.setEnabled(false);

            timerText.setVisibility(View.VISIBLE);
            final TextView countdownText = timerText;
            final ImageView dismissIcon = img;
            dismissIcon.setEnabled(false);
            // Ticks every 100 ms and shows the whole seconds left by integer division. For
            // example, 9999 ms shows 9, 4350 ms shows 4 and 950 ms shows 0.
            new CountDownTimer(10000, 100) {
                public void onTick(long millisUntilFinished) {
                    countdownText.setText(millisUntilFinished / 1000 + "");
                }

                // On finish both buttons turn green regardless of the stored step flags, and all
                // controls and cancellation are restored.
                public void onFinish() {
                    countdownText.setVisibility(View.GONE);
                    dialog.setCancelable(true);
                    autoStartLayout.setBackgroundResource(R.drawable.green_round_rectangle);
                    backgroundRunningLayout.setBackgroundResource(R.drawable.green_round_rectangle);
                    positiveLayout.setEnabled(true);
                    negativeLayout.setEnabled(true);
                    backgroundRunningLayout.setEnabled(true);
                    backgroundRunningCover.setEnabled(true);
                    dismissIcon.setEnabled(true);
                }
            }.start();
        } else {
            // Without a countdown, only steps not yet recorded in preferences are highlighted
            // green.
            dialog.setCancelable(true);
            if (!prefs.getBoolean("AutoStart", false)) {
                autoStartLayout.setBackgroundResource(R.drawable.green_round_rectangle);
            }
            if (!prefs.getBoolean("ProtectedApps", false)) {
                backgroundRunningLayout.setBackgroundResource(R.drawable.green_round_rectangle);
            }

            positiveLayout.setEnabled(true);
            negativeLayout.setEnabled(true);
            backgroundRunningLayout.setEnabled(true);

            timerText.setVisibility(View.GONE);
        }

        // The same tutorial swap as in showNoReminderTip. Here the dismiss icon stays disabled
        // until the countdown ends.
        if (tutorialUrls.containsKey(entry.getKey())) {
            img.setVisibility(View.VISIBLE);
            playTutorial.setVisibility(View.VISIBLE);
            negativeLayout2.setVisibility(View.GONE);
            message.setVisibility(View.GONE);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            playTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTutorialVideo(context, tutorialUrls.get(entry.getKey()), entry.getKey());
                }
            });
        }

        GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTip", entry.getKey(), "");
    }

    /**
     * Tries the YouTube app first. If that start throws, as when the app is missing, it retries
     * the same link with no package so any viewer can take it. FLAG_ACTIVITY_NEW_TASK allows the
     * start from a non-activity context. The ViewVideo event is sent whether or not either start
     * worked.
     */
    private void openTutorialVideo(Context context, String url, String key) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try{
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse(url));
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent2);
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        GoogleAnalyticsHelper.sendEventToSecondary(context,"NoReminderTip", key, "ViewVideo");
    }

    /**
     * Clears both Huawei step preferences; it is called only from the countdown dialog's cancel
     * listener.
     */
    private void resetAutoStartFlags() {
        Preferences prefs = Preferences.getInstance(context);
        prefs.setBoolean("ProtectedApps", false);
        prefs.setBoolean("AutoStart", false);
    }

    /**
     * Checks only the first two Huawei settings components. The third listed component is still
     * tried when the button is clicked.
     */
    private boolean canOpenAutoStartSettings() {
        return isActivityAvailable(settingsActivities.get(huaweiPackage).get(0))||
                isActivityAvailable(settingsActivities.get(huaweiPackage).get(1));
    }

    /**
     * Checks the first protected-apps component, which is the only one in the list.
     */
    private boolean canOpenProtectedApps() {
        return isActivityAvailable(protectedAppsActivities.get(huaweiPackage).get(0));
    }

    /**
     * Builds an explicit-component intent and returns whatever WearSync.hasActivityFor reports for
     * it.
     */
    private boolean isActivityAvailable(ComponentName component) {
        Intent intent = new Intent();
        intent.setComponent(component);
        return WearSync.hasActivityFor(context, intent);
    }

}
