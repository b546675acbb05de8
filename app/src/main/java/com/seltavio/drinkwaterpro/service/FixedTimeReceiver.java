/*
 * Handles fixed-time reminder alarms. It uses the same reminder-map duplicate check and one-hour
 * and time-change staleness checks as AlarmReceiver, but has no first-boot, request-code,
 * reminder-mode or five-minute spacing checks. It then shows a smart or plain notification,
 * choosing between them with NotificationScheduler.hasNotDrankToday instead of comparing the water
 * amount.
 */
package com.seltavio.drinkwaterpro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.developer.ErrorLog;
import com.seltavio.drinkwaterpro.developer.UsageTimes;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;

import java.util.Calendar;
import java.util.HashMap;

public class FixedTimeReceiver extends BroadcastReceiver {

    /**
     * The fully qualified class name serves as the debug log tag.
     */
    private final String tag = FixedTimeReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        long startTime = System.currentTimeMillis();
        long endTime = startTime;
        try {
            // Preferences is fetched inside the try block, so a failure here also ends in the
            // catch without a notification.
            Preferences preferences = Preferences.getInstance(context);

            TrackerLog.getInstance(context).logToService("Fixed Drink alarm broadcast received.");

            if(intent.hasExtra("alarmTime")){
                long alarmTime = intent.getLongExtra("alarmTime",0);
                HashMap<Long,Boolean> reminderMap = preferences.getReminderMap();
                // A true entry returns as already fired. A false entry is marked true and saved
                // before the staleness checks, so an alarm dropped below still counts as fired. An
                // alarmTime missing from the map is left unrecorded.
                if(reminderMap != null && reminderMap.get(alarmTime) != null){
                    if(reminderMap.get(alarmTime)){
                        TrackerLog.getInstance(context).logToService("alarm already fired.");
                        return;
                    }
                    else {
                        reminderMap.put(alarmTime,true);
                        preferences.setReminderMap(reminderMap);
                    }
                }

                long cur = Calendar.getInstance().getTimeInMillis();
                long diff = Math.abs(cur - alarmTime);
                // This is an absolute one-hour window; for example, an alarm for 14:00 handled at
                // 15:05 is 65 minutes off and is dropped, as is one handled more than an hour
                // early.
                if(diff > DateUtils.HOUR_IN_MILLIS) {
                    Log.d(tag, "fire by date change to future.");
                    TrackerLog.getInstance(context).logToService("fire by date change to future.");
                    GoogleAnalyticsHelper.sendEvent(context, "Notification", "ErrorAlarm", "DateChange");
                    return;
                }
                else{
                    long lastTimeChangeTime = UsageTimes.getInstance().getSystemTimeChangeTime(context);

                    // A system time change recorded after alarmTime marks this delivery as caused
                    // by a clock change, so nothing is shown.
                    if(lastTimeChangeTime - alarmTime > 0){
                        Log.d(tag, "fire by time change to future");
                        TrackerLog.getInstance(context).logToService("fire by time change to future.");
                        GoogleAnalyticsHelper.sendEvent(context, "Notification", "ErrorAlarm", "TimeChange");
                        return;
                    }
                }
            }

            // The request code only labels the error log entry; it defaults to 0 and no branch
            // depends on it.
            int alarmRequestCode = intent.getIntExtra("alarmRequestCode",0);

            String firedAlarmList = preferences.getString("FiredAlarmList", "");
            boolean neverFired = firedAlarmList.isEmpty();
            boolean hasNotDrink = NotificationScheduler.hasNotDrankToday(context);
            // The smart branch needs three things: today is in reminder mode two; alarms have
            // fired before or the user has drunk today; and the user is not behind goal. The first
            // notification flag is true only in that branch.
            if (preferences.isTodayReminderModeTwo() && (!neverFired || !hasNotDrink)
                    && !ReminderHelper.isBehindGoal(context, Calendar.getInstance().getTime())) {
                GoogleAnalyticsHelper.sendEvent(context, "Notification", "ErrorAlarm", "Smart");
                ErrorLog.appendError(context, "ErrorAlarm", "Smart", "requestCode:" + alarmRequestCode);

                // The sampled Show event is sent before the notification here but after it in the
                // plain branch, so a throwing showReminderNotification skips the event only in the
                // plain branch.
                GoogleAnalyticsHelper.sendSampledEvent(context, "Notification", "Show", "Alarm", 0L);
                NotificationScheduler.showReminderNotification(context, true, false, false, false);

                endTime = System.currentTimeMillis();
                TrackerLog.getInstance(context).logToService("Fixed Alarm receiver process used:" + (endTime - startTime) + "ms");
            } else {
                NotificationScheduler.showReminderNotification(context, false, false, false, false);

                GoogleAnalyticsHelper.sendSampledEvent(context, "Notification", "Show", "Alarm", 0L);

                endTime = System.currentTimeMillis();
                TrackerLog.getInstance(context).logToService("Fixed Alarm receiver process used:" + (endTime - startTime) + "ms");
            }
        }
        catch (Exception e){
            // Exceptions are printed and swallowed, so a failure leaves no notification and no
            // elapsed-time log.
            e.printStackTrace();
        }
    }
}
