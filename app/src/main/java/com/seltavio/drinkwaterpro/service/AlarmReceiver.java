/*
 * Handles a drink-reminder alarm broadcast by running a chain of early-exit checks before it shows
 * a reminder. The alarm is ignored on first boot, handed to
 * NotificationScheduler.sendBootBroadcast when it has no request code, and dropped when its
 * alarmTime was already fired or is stale. Next it checks the reminder mode and how close the next
 * scheduled reminder is, and only then shows a smart or plain notification. The Preferences
 * reminder map it marks is the same one FixedTimeReceiver reads. The system time change time it
 * compares against is recorded by SystemBootReceiver through UsageTimes.
 */
package com.seltavio.drinkwaterpro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.developer.ErrorLog;
import com.seltavio.drinkwaterpro.developer.UsageTimes;
import com.seltavio.drinkwaterpro.util.DecimalCompare;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // startTime is kept so each exit that calls sendBootBroadcast or shows a notification can
        // log the elapsed milliseconds; the duplicate and stale-alarm returns do not log it.
        long startTime = System.currentTimeMillis();
        long endTime = startTime;
        Calendar c = Calendar.getInstance();
        Log.e("WaterDetector", "detected water drink information at " + c.getTime().toString());

        TrackerLog.getInstance(context).logToService("Drink alarm broadcast received.");

        Preferences preferences = new Preferences(context);

        // This check sits outside the try block, so during first boot the broadcast is dropped
        // with no rescheduling and no elapsed-time log.
        if(preferences.isFirstBoot())
            return;

        try {
            // A missing extra also reads as 0, so an intent without a request code only triggers
            // sendBootBroadcast and returns.
            int requestCode = intent.getIntExtra("alarmRequestCode", 0);
            if (requestCode == 0) {
                NotificationScheduler.sendBootBroadcast(context);
                endTime = System.currentTimeMillis();
                TrackerLog.getInstance(context).logToService("Alarm receiver process used:"+(endTime - startTime)+"ms");
                return;
            }

            // Without an alarmTime extra, the duplicate and staleness checks are skipped and
            // processing goes straight to the reminder-mode check.
            if(intent.hasExtra("alarmTime")){
                long alarmTime = intent.getLongExtra("alarmTime",0);
                HashMap<Long,Boolean> reminderMap = preferences.getReminderMap();
                // An entry set to true means this alarmTime already fired, so a second delivery
                // returns here. An entry set to false is marked true and saved before the
                // staleness checks below, so an alarm rejected by them still counts as fired. An
                // alarmTime absent from the map is not recorded at all.
                if(reminderMap != null && reminderMap.get(alarmTime) != null){
                    if(reminderMap.get(alarmTime)){
                        TrackerLog.getInstance(context).logToService("Alarm already fired.");
                        return;
                    }
                    else {
                        reminderMap.put(alarmTime,true);
                        preferences.setReminderMap(reminderMap);
                    }
                }

                long cur = Calendar.getInstance().getTimeInMillis();
                // The difference is absolute, so an alarm over an hour early or late is dropped;
                // for example, an alarm for 08:00 delivered at 09:30 gives 90 minutes, which
                // exceeds the 60-minute limit.
                long diff = Math.abs(cur - alarmTime);
                if(diff > DateUtils.HOUR_IN_MILLIS) {
                    Log.d("WaterDetector", "fire by date change to future.");
                    TrackerLog.getInstance(context).logToService("fire by date change to future.");
                    GoogleAnalyticsHelper.sendEvent(context, "Notification", "ErrorAlarm", "DateChange");
                    return;
                }
                else{
                    long lastTimeChangeTime = UsageTimes.getInstance().getSystemTimeChangeTime(context);

                    // If the recorded system time change is later than alarmTime, the alarm is
                    // treated as triggered by a clock change. For example, a 08:00 alarm with a
                    // change recorded at 08:10 gives a positive difference and is dropped.
                    if(lastTimeChangeTime - alarmTime > 0){
                        Log.d("WaterDetector", "fire by time change to future");
                        TrackerLog.getInstance(context).logToService("fire by time change to future.");
                        GoogleAnalyticsHelper.sendEvent(context, "Notification", "ErrorAlarm", "TimeChange");
                        return;
                    }
                }
            }

            // Reminder mode 0 logs an error and calls sendBootBroadcast instead of showing a
            // notification.
            if(preferences.getReminderMode() == 0){
                GoogleAnalyticsHelper.sendEvent(context, "Notification", "ErrorAlarm", "NotificationDisabled");
                ErrorLog.appendError(context, "ErrorAlarm", "NotificationDisalbed", "requestCode:" + requestCode);
                NotificationScheduler.sendBootBroadcast(context);
                endTime = System.currentTimeMillis();
                TrackerLog.getInstance(context).logToService("Alarm receiver process used:"+(endTime - startTime)+"ms");
                return;
            }

            Date next = NotificationScheduler.parseDateTime(context, preferences);
            Calendar calendar = Calendar.getInstance();
            Date now = calendar.getTime();

            // When next is the day's last reminder, it is moved one minute earlier before the
            // spacing check below. For example, next 22:00 with now 21:56 becomes 21:59, a
            // 3-minute gap.
            if (isLastReminder(context, next)) {
                Log.d("WaterDetector", "Today's last reminder");
                calendar.setTime(next);
                calendar.add(Calendar.MINUTE, -1);
                next = calendar.getTime();
            }

            long diff = Math.abs(next.getTime() - now.getTime());
            // A next reminder within five minutes either side of now counts as too frequent; for
            // example, now 10:00 and next 10:03 give 3 minutes, so sendBootBroadcast runs and no
            // notification is shown.
            if (diff < DateUtils.MINUTE_IN_MILLIS * 5) {
                TrackerLog.getInstance(context).logToService("Less than 5 minutes since last reminder.");
                GoogleAnalyticsHelper.sendEvent(context, "Error", "TooFrequnet", "LessThan5Minute");
                GoogleAnalyticsHelper.sendEvent(context, "Notification", "ErrorAlarm", "TooFrequent");
                ErrorLog.appendError(context, "ErrorAlarm", "TooFrequent", "requestCode:" + requestCode + "\n" + now.toString() + "\t" + next.toString());

                NotificationScheduler.sendBootBroadcast(context);
                endTime = System.currentTimeMillis();
                TrackerLog.getInstance(context).logToService("Alarm receiver process used:"+(endTime - startTime)+"ms");
                return;
            }

            // The smart branch needs all three conditions: today uses reminder mode two;
            // FiredAlarmList is non-empty or compareDoublesScaled reports the water amount above
            // 0.0 at scale 2; and ReminderHelper says the user is not behind goal now. Only that
            // branch passes true as the first notification flag.
            String firedAlarmList = preferences.getString("FiredAlarmList", "");
            boolean neverFired = firedAlarmList.isEmpty();
            boolean hasNotDrink = DecimalCompare.compareDoublesScaled(preferences.getUserWaterAmount(), 0.0, 2) <= 0;
            if (preferences.isTodayReminderModeTwo() && (!neverFired || !hasNotDrink)
                    && !ReminderHelper.isBehindGoal(context, Calendar.getInstance().getTime())) {
                GoogleAnalyticsHelper.sendEvent(context, "Notification", "ErrorAlarm", "Smart");
                ErrorLog.appendError(context, "ErrorAlarm", "Smart", "requestCode:" + requestCode);
                NotificationScheduler.showReminderNotification(context, true, false, false, false);
                GoogleAnalyticsHelper.sendSampledEvent(context, "Notification", "Show", "Alarm", 0L);
                endTime = System.currentTimeMillis();
                TrackerLog.getInstance(context).logToService("Alarm receiver process used:"+(endTime - startTime)+"ms");
            } else {
                NotificationScheduler.showReminderNotification(context, false, false, false, false);
                GoogleAnalyticsHelper.sendSampledEvent(context, "Notification", "Show", "Alarm", 0L);
                endTime = System.currentTimeMillis();
                TrackerLog.getInstance(context).logToService("Alarm receiver process used:"+(endTime - startTime)+"ms");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds NotificationInterval minutes (60 when unset) to next and returns true only when the
     * result is strictly after the "end" bound of the stored current date. For example, next 21:30
     * plus 60 gives 22:30, which is past an end of 22:00, so the result is true; a result exactly
     * at the end gives false.
     */
    private boolean isLastReminder(Context context, Date next) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(next);
        calendar.add(Calendar.MINUTE, PreferenceManager.getDefaultSharedPreferences(context).getInt("NotificationInterval", 60));
        Date nextTime = calendar.getTime();
        Date endTime = (Date) ReminderHelper.getDayBounds(context, Preferences.getInstance(context).getCurrentDate()).get("end");
        if (nextTime.after(endTime)) {
            return true;
        } else {
            return false;
        }
    }
}
