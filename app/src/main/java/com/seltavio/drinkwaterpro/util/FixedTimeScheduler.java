/*
 * Schedules today's fixed-time drink reminders: it reads today's weekday schedules from
 * Preferences, keeps the times still ahead of now, picks the next one to ring under the mute
 * rules, prunes the rest and registers AlarmManager broadcasts to FixedTimeReceiver, plus jobs on
 * API 21 and later. Shared state lives in Preferences: FixedAlarmCount tells cancelFixedAlarms
 * which request codes are in use, AlarmList and ReminderList hold readable logs, and the reminder
 * map holds each scheduled time. scheduleReminders does the work on a background thread locked on
 * the class, the same monitor the static synchronized cancelFixedAlarms uses, and returns at once
 * in smart-reminder mode.
 */
package com.seltavio.drinkwaterpro.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.jobs.AlarmJobs;
import com.seltavio.drinkwaterpro.model.AlarmSchedule;
import com.seltavio.drinkwaterpro.model.WeekdayUtils;
import com.seltavio.drinkwaterpro.service.FixedTimeReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FixedTimeScheduler {
    /**
     * With schedule true it handles a date change, sets the day-change alarm and re-registers
     * every fixed alarm; with false it only recomputes the next reminder time and the saved list
     * without touching AlarmManager.
     */
    public static void scheduleReminders(final Context context, final boolean schedule) {
        final Preferences pref = Preferences.getInstance(context);

        if(pref.isSmartReminder()) {
            return;
        }

        TrackerLog.getInstance(context).logToService("schedule fixed time reminders" + (schedule ? "schedule reminders" : "update next time"));

        // Runs on the caller's thread before the worker starts, so any date-change handling
        // finishes before the weekday schedules are read.
        if(schedule) rescheduleOnDateChange(context, pref);

        Thread alarmThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Same monitor as the static synchronized cancelFixedAlarms, so concurrent calls
                // cannot interleave cancelling and registering alarms.
                synchronized (FixedTimeScheduler.class) {
                    if (schedule) {
                        // Must precede updateReminderAlarms: it resets AlarmList to the day-change
                        // entry, and setFixedAlarms then appends its FixedAlarm section.
                        scheduleDayChangeAlarm(context, pref);
                    }
                    updateReminderAlarms(context, pref, schedule);
                }
            }
        });
        alarmThread.start();
    }

    /**
     * Returns the first time in drinks, in list order, that is strictly after the current minute
     * and passes the mute rule, or null when none does. The first-of-day exemption applies only to
     * the first future time checked, since noFiredAlarm turns false after it.
     */
    public static Date nextAlarmTime(Context context, List<Long> drinks) {
        Preferences preferences = Preferences.getInstance(context);
        Calendar now = Calendar.getInstance();
        // Seconds are cleared so an alarm in the current minute is not after now: at 09:00:40 a
        // 09:00 alarm is skipped.
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        Date nowTime = now.getTime();
        boolean noFiredAlarm = preferences.getString("FiredAlarmList", "").isEmpty();
        // No water means the stored amount rounds to 0.00 or below at two decimals, e.g. 0.004
        // counts as none.
        boolean noWater = DecimalCompare.compareDoublesScaled(preferences.getUserWaterAmount(), 0, 2) <= 0;
        boolean mute = preferences.isTodayReminderModeOne();
        for(Long time : drinks) {
            now.setTimeInMillis(time);
            if(!now.getTime().after(nowTime)) {
                continue;
            }
            // In mute mode an alarm fires only as the first one of a day without water, or when behind the goal
            if(!mute || noFiredAlarm && noWater || ReminderHelper.isBehindGoal(context, now.getTime())) {
                return now.getTime();
            }
            if(noFiredAlarm) {
                noFiredAlarm = false;
            }
        }
        return null;
    }

    /**
     * Builds today's future fixed-time list, picks and saves the next reminder, then registers
     * alarms only when scheduleAlarms is true and entries remain after pruning.
     */
    private static void updateReminderAlarms(Context context, Preferences pref, boolean scheduleAlarms) {
        // Old alarms are cancelled only when re-registering; a pure update leaves pending alarms
        // in place.
        if(scheduleAlarms) cancelFixedAlarms(context);
        // The mode only selects a log message here; mute handling reads isTodayReminderModeOne
        // instead.
        int mode = pref.getTodayReminderMode();
        StringBuilder logMsg = new StringBuilder("Reminder mode:");
        switch (mode) {
            case 3:
                logMsg.append("normal auto reminder");
                break;
            case 2:
                logMsg.append("Mute reminder when ahead");
                break;
            case 1:
                logMsg.append("No reminder when adhead");
                break;
            case 0:
                logMsg.append("Reminder off for today");
                break;
        }
        TrackerLog.getInstance(context).logToService(logMsg.toString());

        // With reminders off the next time is cleared; when scheduling, alarms were already
        // cancelled above, so none remain.
        if(!pref.isReminderOn()) {
            TrackerLog.getInstance(context).logToService("Reminder is turned off");
            NotificationScheduler.saveNextReminderTime(context, null);
            return;
        }
        List<AlarmSchedule> schedules;
        schedules = pref.getFixedTimeSchedules().getSchedulesOfWeekday(WeekdayUtils.getWeekdayOfDate(pref.getCurrentDate()));
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        Date nowTime = now.getTime();
        List<Long> alarmTimeList = new ArrayList<>();
        for(AlarmSchedule alarm : schedules) {
            // Reuses today's calendar, replacing only hour and minute; e.g. at 14:20, schedules at
            // 10:00 and 16:30 keep only 16:30.
            now.set(Calendar.HOUR_OF_DAY, alarm.getHour());
            now.set(Calendar.MINUTE, alarm.getMinute());
            if(now.getTime().after(nowTime)) {
                Log.e("FixedTimeScheduler", "Fixed Drink alarm:" + now.getTime().toString());
                alarmTimeList.add(now.getTimeInMillis());
            }
        }

        Date nextTime = nextAlarmTime(context, alarmTimeList);
        // Pruning must follow nextAlarmTime because it removes entries relative to the chosen next
        // time.
        pruneAlarmList(context, alarmTimeList, nextTime);
        saveReminderList(context, alarmTimeList);
        NotificationScheduler.saveNextReminderTime(context, nextTime);

        if(!scheduleAlarms) return;
        // Nothing is registered if pruning left the list empty, which always happens when nextTime
        // was null.
        if(alarmTimeList.size() == 0) return;
        setFixedAlarms(context, alarmTimeList);
    }

    /**
     * Stores the times as yyyy-MM-dd HH:mm:ss joined by commas with the trailing comma removed; an
     * empty list stores an empty string.
     */
    private static void saveReminderList(Context context, List<Long> drinks){
        Preferences pref = Preferences.getInstance(context);
        Calendar now = Calendar.getInstance();
        StringBuilder list = new StringBuilder();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for(Long drinkTime: drinks) {
            now.setTimeInMillis(drinkTime);
            list.append(formatter.format(now.getTime())).append(",");
        }
        int lastComma = list.lastIndexOf(",");
        if(lastComma != -1) {
            list.deleteCharAt(lastComma);
        }
        pref.setString("ReminderList", list.toString());
    }

    /**
     * Removes times that should not ring: all of them when nextTime is null, otherwise those
     * before nextTime and, in mute mode, later ones where the user is not behind the goal. The
     * first entry is kept when no alarm has fired and no water is logged, matching the exemption
     * in nextAlarmTime.
     */
    private static void pruneAlarmList(Context context, List<Long> drinkList, Date nextTime) {
        Preferences preferences = Preferences.getInstance(context);
        Calendar now = Calendar.getInstance();
        boolean noFiredAlarm = preferences.getString("FiredAlarmList", "").isEmpty();
        boolean noWater = DecimalCompare.compareDoublesScaled(preferences.getUserWaterAmount(), 0, 2) <= 0;
        boolean mute = preferences.isTodayReminderModeOne();
        List<Long> pruneList = new ArrayList<>();
        if(nextTime != null) {
            for (Long time : drinkList) {
                now.setTimeInMillis(time);
                if(noFiredAlarm) {
                    noFiredAlarm = false;
                    if(noWater) {
                        continue;
                    }
                }

                if (now.getTime().before(nextTime)) {
                    pruneList.add(time);
                }
                else {
                    // Example in mute mode with water logged: list 10:00, 12:00, 14:00 and the
                    // user behind only at 14:00 gives nextTime 14:00; 10:00 and 12:00 fall before
                    // it and are removed, 14:00 stays.
                    if(mute) {
                        if(!ReminderHelper.isBehindGoal(context, now.getTime())) {
                            pruneList.add(time);
                        }
                    }
                }
            }
            drinkList.removeAll(pruneList);
        }
        else {
            drinkList.clear();
        }
    }

    /**
     * Cancels request codes 0 to FixedAlarmCount minus 1, the codes setFixedAlarms assigns; the
     * rebuilt intent lacks the alarmTime extra, but PendingIntent matching ignores extras, so it
     * still matches.
     */
    public static synchronized void cancelFixedAlarms(final Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Preferences pref = Preferences.getInstance(context);
        int alarmCount = pref.getInt2("FixedAlarmCount", 0);
        for(int i = 0; i < alarmCount; i++) {
            Intent intent = new Intent(context, FixedTimeReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(alarmIntent);

            if (android.os.Build.VERSION.SDK_INT > 20) {
                AlarmJobs.cancelFixedReminderJob(context, i);
            }
        }
        // Clears the stored reminder state; AlarmList keeps only the text before FixedAlarm:,
        // which is the day-change entry.
        pref.setReminderMap(null);

        pref.setInt("FixedAlarmCount", 0);
        String content = pref.getString("AlarmList", "");
        int i = content.indexOf("FixedAlarm:");
        if(i != -1) {
            pref.setString("AlarmList", content.substring(0, i));
        }
        pref.setString("ReminderList", "");
    }

    /**
     * Compares the stored current date with today's date string and hands a change to
     * NotificationScheduler.onDateChanged.
     */
    public static void rescheduleOnDateChange(final Context context, final Preferences pref) {
        boolean dateChanged = !pref.getCurrentDate().equals(DateFormatUtil.getTodayString());
        if(dateChanged) {
            NotificationScheduler.onDateChanged(context, pref, DateFormatUtil.getTodayString());
        }
    }

    /**
     * Targets 30 seconds past the next midnight, e.g. a call at 22:15 gives 00:00:30 of the next
     * day, and overwrites AlarmList with that entry.
     */
    private static void scheduleDayChangeAlarm(Context context, Preferences pref) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 30);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, 1);
        Log.e("SystemBootReceiver", "Day change alarm:" + c.getTime().toString());
        TrackerLog.getInstance(context).logToService("schedule day change alarm:" + c.getTime().toString());
        NotificationScheduler.setDayChangeAlarm(context, c.getTimeInMillis());
        pref.setString("AlarmList", "DayChange:" + c.getTime().toString() + "\n");
    }

    /**
     * Each time gets its list index as request code, so cancelFixedAlarms can reach it through
     * FixedAlarmCount; the alarmTime extra passes the scheduled time to FixedTimeReceiver.
     */
    public static void setFixedAlarms(Context context, List<Long> alarmTimeList) {
        StringBuilder alarmLog = new StringBuilder();
        alarmLog.append("FixedAlarm:\n");
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        Preferences pref = Preferences.getInstance(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        HashMap<Long, Boolean> alarmMap = new HashMap<>();
        for(int i = 0; i < alarmTimeList.size(); i++) {
            Intent intent = new Intent(context, FixedTimeReceiver.class);
            intent.putExtra("alarmTime", alarmTimeList.get(i));
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // API 23 and later use setExactAndAllowWhileIdle so the alarm can fire in Doze; older
            // versions use set.
            if(android.os.Build.VERSION.SDK_INT > 22) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTimeList.get(i), alarmIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, alarmTimeList.get(i), alarmIntent);
            }

            // API 21 and later also schedule a job under the same index.
            if (android.os.Build.VERSION.SDK_INT > 20) {
                AlarmJobs.scheduleFixedReminderJob(context, i, alarmTimeList.get(i));
            }

            // Each scheduled time enters the reminder map as false.
            alarmMap.put(alarmTimeList.get(i), false);
            now.setTimeInMillis(alarmTimeList.get(i));
            alarmLog.append(now.getTime().toString()).append("\n");
        }
        pref.setReminderMap(alarmMap);
        pref.setInt("FixedAlarmCount", alarmTimeList.size());

        TrackerLog.getInstance(context).logToService("schedule reminders:" + alarmLog.toString());
        pref.setString("AlarmList", Preferences.getInstance(context).getString("AlarmList", "") + alarmLog.toString());

        if (android.os.Build.VERSION.SDK_INT > 20) {
            AlarmJobs.logPendingJobs(context);
        }
    }
}
