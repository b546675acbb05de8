/*
 * Reacts to boot, shutdown, time, timezone and connectivity broadcasts, and to a custom day-change
 * action. It records boot, shutdown, time and date changes in UsageTimes and shows a missed
 * reminder when AlarmJobs reports one. Processing ends with AlarmRefresher.rescheduleAlarms.
 * Shutdown, repeated day-change, factory-time, too-frequent time-change and throttled network
 * broadcasts return early without rescheduling. The system time change time recorded here is what
 * AlarmReceiver and FixedTimeReceiver compare against alarmTime.
 */
package com.seltavio.drinkwaterpro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.developer.UsageTimes;
import com.seltavio.drinkwaterpro.jobs.AlarmJobs;
import com.seltavio.drinkwaterpro.util.AlarmRefresher;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;

import java.util.Calendar;
import java.util.Date;

public class SystemBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("SystemBootReceiver", "SystemBootReceiver");
        TrackerLog.getInstance(context).logToService("reminder reschedule receiver");

        Preferences preferences = Preferences.getInstance(context);
        // During first boot nothing is recorded or rescheduled.
        if(preferences.isFirstBoot())
            return;

        String action = intent.getAction();
        // A null action skips all handling except the final rescheduleAlarms call.
        if(action != null){
            Log.e("SystemBootReceiver", action);

            if(action.equals("com.seltavio.drinkwater.action.day_change")){
                // The day-change action is handled only while the day-change flag is clear;
                // setting it makes later deliveries return immediately.
                if(preferences.isDayChangeTrigger())
                    return;
                preferences.setDayChangeTrigger(true);
            }

            //system boot completed
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                TrackerLog.getInstance(context).logToService("System boot");

                Calendar cur = Calendar.getInstance();
                Date today = cur.getTime();
                Calendar second = Calendar.getInstance();
                // The clock reading is treated as a factory default when now is more than one year
                // before the stored current date; for example, a current date of day D rejects any
                // boot time earlier than D minus one year, and the method returns without
                // recording boot time or rescheduling.
                Date infinite = DateFormatUtil.parseDate(preferences.getCurrentDate());
                second.setTime(infinite);
                second.add(Calendar.YEAR, -1);
                Date github = second.getTime();
                if (today.before(github)){
                    // factory time, ignore
                    TrackerLog.getInstance(context).logToService("Factory time,ignore");
                    return;
                }

                // SystemBootTime feeds the one-minute connectivity gate below.
                preferences.setLong("SystemBootTime", System.currentTimeMillis());

                UsageTimes.getInstance().recordBootTime(context);
            }

            //system shutdown
            if (action.equals(Intent.ACTION_SHUTDOWN) || action.equals("android.intent.action.QUICKBOOT_POWEROFF")) {
                TrackerLog.getInstance(context).logToService("System shutdown");
                UsageTimes.getInstance().recordShutdownTime(context);
                return;
            }

            //system time changed, this may introduce more frequent broadcast
            if(action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)){
                // A time or timezone change within 30 seconds of the last recorded one is ignored,
                // and the method returns without rescheduling.
                if(Math.abs(System.currentTimeMillis() - UsageTimes.getInstance().getSystemTimeChangeTime(context)) < DateUtils.MINUTE_IN_MILLIS/2){
                    TrackerLog.getInstance(context).logToService("System time change:"+action+",too frequent, ignore");
                    return;
                }

                TrackerLog.getInstance(context).logToService("System time change:"+action);
                UsageTimes.getInstance().recordSystemTimeChange(context);

                String today = DateFormatUtil.getTodayString();
                String current = preferences.getCurrentDate();

                // Today differing from the stored current date means the date itself moved, so a
                // date change is also recorded.
                if(!today.equals(current)) {
                    Log.d("SystemBootReceiver", "Human change date");
                    TrackerLog.getInstance(context).logToService("System date change");
                    UsageTimes.getInstance().recordDateChange(context);
                }
            }

            // NCST holds when a network change last passed the throttle. Its default of 0 makes
            // diff huge, so the first network change is not throttled. diff is computed for every
            // action but used only for connectivity.
            long lastTime = preferences.getLong("NCST", 0);
            long cur = System.currentTimeMillis();
            long diff = cur - lastTime;
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                StringBuilder sb = new StringBuilder();
                sb.append("");
                long bootTime = preferences.getLong("SystemBootTime", 0);
                long currentTime = System.currentTimeMillis();
                // A network change within a minute of the recorded boot is ignored; for example,
                // boot recorded at T and connectivity at T plus 40 seconds returns here.
                if ((currentTime - bootTime) < DateUtils.MINUTE_IN_MILLIS) {
                    TrackerLog.getInstance(context).logToService("Network change,too close to system boot,ignore");
                    return;
                }

                // Network changes are throttled to one per hour, and NCST is updated only when a
                // change passes, so ignored changes do not extend the window.
                if (diff < DateUtils.HOUR_IN_MILLIS) {
                    TrackerLog.getInstance(context).logToService("Network change,already scheduled in 1 hour");
                    return;
                }
                TrackerLog.getInstance(context).logToService("Network change");
                preferences.setLong("NCST", System.currentTimeMillis());
            }
            // Every non-null action that survives the checks above reaches the missed-reminder
            // check, including boot, day change and time change.
            scheduleMissedReminder(context);
        }

        AlarmRefresher.rescheduleAlarms(context);

    }

    /**
     * Acts only on API 21 and later and only when AlarmJobs reports a missed alarm. It uses the
     * same smart condition as the alarm receivers, and both branches pass true as the last
     * notification flag.
     */
    private void scheduleMissedReminder(Context context){
        Preferences preferences = Preferences.getInstance(context);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && AlarmJobs.hasMissedAlarm(context)) {
            //check if behind schedule.
            String firedAlarmList = preferences.getString("FiredAlarmList", "");
            boolean neverFired = firedAlarmList.isEmpty();
            boolean hasNotDrink = NotificationScheduler.hasNotDrankToday(context);
            if (preferences.isTodayReminderModeTwo() && (!neverFired || !hasNotDrink)
                    && !ReminderHelper.isBehindGoal(context, Calendar.getInstance().getTime())) {
                GoogleAnalyticsHelper.sendSampledEvent(context, "Notification", "Show", "Missed", 0L);
                NotificationScheduler.showReminderNotification(context, true, false, false, true);
            } else {
                GoogleAnalyticsHelper.sendSampledEvent(context, "Notification", "Show", "Missed", 0L);
                NotificationScheduler.showReminderNotification(context, false, false, false, true);
            }
        }
    }
}
