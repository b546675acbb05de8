/*
 * Plans and shows the day's drink reminders. scheduleAutoReminders first settles the logical
 * current date with checkDayChange, then on a background thread holding the class lock re-arms the
 * day-change alarm and runs scheduleNextReminder. That method passes several gates, picks a base
 * time from the last drink or the day's start, and hands off to scheduleRemindersInRange to build,
 * filter, store and optionally register the slot list. State is shared through Preferences keys
 * such as AlarmList, AlarmCount, FiredAlarmList and ReminderList, which cancelAlarms and the
 * pruning logic read back. showReminderNotification posts notification 1 and, unless snoozed,
 * records the firing and recomputes the next time.
 */
package com.seltavio.drinkwaterpro.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.seltavio.common.AppInfo;
import com.seltavio.common.AppInitializer;
import com.seltavio.common.TrackerLog;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.developer.DebugHelper;
import com.seltavio.drinkwaterpro.jobs.AlarmJobs;
import com.seltavio.drinkwaterpro.model.DrinkRecord;
import com.seltavio.drinkwaterpro.model.WeekdayUtils;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.service.AlarmReceiver;
import com.seltavio.drinkwaterpro.service.SnoozeReceiver;
import com.seltavio.drinkwaterpro.service.SystemBootReceiver;
import com.seltavio.drinkwaterpro.service.WearIntentService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static methods; the class object itself is the lock that serializes every scheduling
 * pass.
 */
public class NotificationScheduler
{
    /**
     * Sends an explicit broadcast with no action to SystemBootReceiver; setDayChangeAlarm targets
     * the same receiver but adds the day_change action.
     */
    public static void sendBootBroadcast(Context context) {
        Intent intent = new Intent(context, SystemBootReceiver.class);
        context.sendBroadcast(intent);
    }

    /**
     * The method is synchronized on the class, and so is the worker thread, so the thread cannot
     * start its work until this call returns, and concurrent passes run one at a time.
     * schedule=true cancels and re-registers alarms; schedule=false only recomputes and stores the
     * next reminder time, because it is passed on as cancelAll and then as realSchedule.
     */
    public synchronized static void scheduleAutoReminders(final Context context, final boolean schedule) {
        final Preferences prefs = Preferences.getInstance(context);
        if (!prefs.isSmartReminder()) {
            return;
        }

        TrackerLog.getInstance(context).logToService("schedule auto reminders:" + (schedule?"schedule reminders":"update next time"));

        // 只有schedule==true，即真正重新调度时，才需要检测日期变更
        if (schedule) {
            // Runs on the caller's thread before the worker starts, so the worker always reads the
            // already-updated current date.
            checkDayChange(context, prefs);
        }

        // The work queries the database, so it runs off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (NotificationScheduler.class) {
                    if (schedule) {
                        // The day-change alarm is armed before reminders because it resets
                        // AlarmList to a single DayChange line, and the DrinkAlarm block written
                        // later is appended after it.
                        scheduleDayChangeAlarm(context, prefs);
                    }
                    scheduleNextReminder(context, prefs, schedule);
                }
            }
        }).start();
    }


    /** Finds the next alarm time of the specified alarm list. */
    private static Date findNextAlarmTime(Context context, List<Long> alarmList) {
        // Walks the slots in list order and returns the first one that is inside the time
        // schedules and is either unconditional (mode one off), the day's first slot with nothing
        // drunk yet, or behind the goal; returns null when none qualifies. neverFired acts as a
        // one-time exemption that the first examined slot uses up whether it is kept or skipped.
        // Example: with mode one on, nothing fired and nothing drunk, slots 09:00:30, 10:00:30 and
        // 09:00:30 in range give 09:00:30; if 09:00:30 is out of range, 10:00:30 is chosen only
        // when behind goal.
        Preferences prefs = Preferences.getInstance(context);
        Date nextAlarmTime = null;
        Calendar alarmTime = Calendar.getInstance();

        // Whether or not has fired alarms for today
        boolean neverFired = prefs.getString("FiredAlarmList", "").isEmpty();

        // Reads the amount cached in preferences, not the database total; a zero or negative
        // amount at scale 2 counts as nothing drunk.
        boolean nothingDrunkToday = (DecimalCompare.compareDoublesScaled(prefs.getUserWaterAmount(), 0, 2) <= 0);

        // reminder mode:0 for no reminder, 1 for no reminder when drunk, 2 for mute reminder when drunk, 3 for normal reminder
        boolean isAdhead = prefs.isTodayReminderModeOne();

        for (Long time : alarmList) {
            alarmTime.setTimeInMillis(time);
            Date alarmDateTime = alarmTime.getTime();

            // Check if fall in the availability range
            if (!ReminderHelper.shouldNotify(context, prefs.getTimeSchedules(), alarmDateTime)) {

                // Not schedulable, continue testing with the next one
                if (neverFired) {
                    neverFired = false;
                }
                continue;
            }

            // Use this alarm if progress isn't checked, if it is the first alarm of the day, or if it falls behind the goal
            if (!isAdhead || (neverFired && nothingDrunkToday) || ReminderHelper.isBehindGoal(context, alarmDateTime)) {
                nextAlarmTime = alarmDateTime;
                break;
            }

            if (neverFired) {
                neverFired = false;
            }
        }

        return nextAlarmTime;
    }

    /**
     * Every exit of scheduleNextReminder ends here, with null meaning no reminder is pending
     * today. The local broadcast tells in-app listeners to refresh, then the wearable and widget
     * are updated from the stored value.
     */
    public static void saveNextReminderTime(Context context, Date nextReminderTime) {
        Preferences prefs = Preferences.getInstance(context);
        prefs.setNextAlarmTime(nextReminderTime);

        Intent updateIntent = new Intent("com.seltavio.drinkwaterpro.nextnotificationtime.update");
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

        WearSync.syncNextAlarmTime(context);
        WearSync.sendWidgetUpdate(context);
    }

    /**
     * cancelAll is passed on unchanged as realSchedule, so alarms are only registered with
     * AlarmManager in the same pass that first cancelled the old ones.
     */
    private static void scheduleNextReminder(Context context, Preferences prefs, boolean cancelAll) {

        if (cancelAll) {
            cancelAlarms(context);
        }

        // reminder mode:0 for no reminder, 1 for no reminder when drunk, 2 for mute reminder when drunk, 3 for normal reminder

        StringBuilder accounting = new StringBuilder();
        accounting.append("Reminder mode:");
        // The mode only feeds the log line here; its effect on scheduling comes through
        // isTodayReminderModeOne in the search and pruning steps.
        switch (prefs.getReminderMode()) {
            case 0:
                accounting.append("Reminder off for today");
                break;
            case 1:
                accounting.append("No reminder when adhead");
                break;
            case 2:
                accounting.append("Mute reminder when ahead");
                break;
            case 3:
                accounting.append("normal auto reminder");
            default:
                break;
        }
        TrackerLog.getInstance(context).logToService(accounting.toString());


        // Gates run in order: master switch, weekday switch, daily target, then time range. Each
        // one that stops the pass clears the stored next time, so the UI never shows a stale
        // reminder.
        if (!prefs.isReminderOn()) {
            TrackerLog.getInstance(context).logToService("Reminder is turned off");
            saveNextReminderTime(context, null);
            return;
        }


        // 总开关开启的情况下，检查星期开关
        int weekday = WeekdayUtils.getWeekdayOfDate(prefs.getCurrentDate());
        // The weekday comes from the stored logical date, which after midnight in a schedule that
        // crosses days can still be yesterday.
        if (!prefs.getTimeSchedules().isNotificationEnabledOfWeekday(weekday)) {
            TrackerLog.getInstance(context).logToService("whole day off is enable for today");
            saveNextReminderTime(context, null);
            return;
        }

        // 星期开关开启的情况下，检查有无剩余水量需要喝
        if (isDailyTargetReached(context, prefs)) {
            TrackerLog.getInstance(context).logToService("today's drink target is finished");
            saveNextReminderTime(context, null);
            return;
        }

        // 剩余水量与星期开关都没问题，开始生成下次提醒时间

        // 先获取今天和当前时间
        Calendar calendarLocal = Calendar.getInstance();
        // Now, truncated to the whole minute, used only for the end-of-range check below.
        calendarLocal.set(Calendar.SECOND, 0);
        calendarLocal.set(Calendar.MILLISECOND, 0);
        Date today = calendarLocal.getTime();

        // 获取当前生效设置
        Map<String, Date> startEndDates = ReminderHelper.getDayBounds(context, prefs.getCurrentDate());
        // Bounds for the stored logical date; for a schedule that crosses midnight, the end lies
        // on the following calendar day.
        Date startDate = startEndDates.get("start");
        Date endDate = startEndDates.get("end");

        calendarLocal.set(Calendar.MILLISECOND, 10);

        // startTime and endTime are the same instants as startDate and endDate, because setTime
        // replaces every calendar field.
        calendarLocal.setTime(startDate);
        Date startTime = calendarLocal.getTime();
        calendarLocal.setTime(endDate);
        Date endTime = calendarLocal.getTime();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Reminder spacing in minutes, default 60; nextAlarmAfterNow and scheduleRemindersInRange
        // read the same key.
        int interval = sharedPref.getInt("NotificationInterval", 60);

        TrackerLog.getInstance(context).logToService("Reminder start & end:" +
                DateFormatUtil.formatTime(startTime, Locale.ENGLISH) +"~"+
                DateFormatUtil.formatTime(endTime, Locale.ENGLISH) +
                ",Interval:" + interval);

        // 当前时间已经不在提醒范围内了，不需要再安排提醒
        if (today.after(endTime)) {
            // Because now is truncated, a pass at 22:00:45 with end 22:00 is not treated as after
            // the end and still continues.
            TrackerLog.getInstance(context).logToService("Out of reminder time range");
            saveNextReminderTime(context, null);
            return;
        }

        // 获取合适的下次提醒时间
        Date nextReminderTime = null;
        // With no drink recorded for the logical date, slots are stepped from the day's start.
        if (hasNotDrankToday(context)) {
            nextReminderTime = nextAlarmAfterNow(context, startTime);
            Log.d("NotificationScheduler", "Generate nextAlarmTime from start time:" + nextReminderTime.toString());
            TrackerLog.getInstance(context).logToService("Has no drink,next time generated from start time;");
        } else {
            DrinkRecord lastDrinkRecord = null;

            // 22:00 ~ 2:00 这种跨天设置，凌晨到结束时间之间的记录算作第二天
            boolean isCrossedDays = ReminderHelper.isNonMidnightOnOtherDay(startTime, endTime);
            // A schedule such as 22:00 to 02:00 is treated as crossing days, and the latest drink
            // must then be found by full date-time, not by time of day alone.
            if (isCrossedDays) {
                // All records stored under the logical date; the loop below finds the latest one
                // itself instead of using getLastDrinkRecordOnDate.
                List<DrinkRecord> drinks = WaterDBManager.getInstance().getDrinkRecordsByDate(context, prefs.getCurrentDate());
                org.joda.time.format.DateTimeFormatter hmFormatter = org.joda.time.format.DateTimeFormat.forPattern("HH:mm");
                org.joda.time.format.DateTimeFormatter dateFormatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd");
                org.joda.time.format.DateTimeFormatter dateTimeFormatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

                org.joda.time.LocalDate day0 = org.joda.time.LocalDate.parse(prefs.getCurrentDate(), dateFormatter);
                org.joda.time.LocalDate day1 = day0.plusDays(1);

                org.joda.time.LocalTime lateTime = org.joda.time.LocalTime.parse("00:00", hmFormatter);
                org.joda.time.LocalTime earlyTime = org.joda.time.LocalTime.fromDateFields(endTime);

                org.joda.time.LocalDateTime daytime = null;
                if (drinks != null && drinks.size() > 0) {
                    for (DrinkRecord drinkRecord : drinks) {
                        org.joda.time.LocalTime recordTime = org.joda.time.LocalTime.parse(drinkRecord.getTime(), hmFormatter);
                        // Records whose time falls in [00:00, end time) are moved to the next day
                        // on the returned objects. Example: with end 02:00, records at 23:30 and
                        // 01:15 on day D become D 23:30 and D+1 01:15, so 01:15 is picked as the
                        // last drink.
                        if (!recordTime.isBefore(lateTime) && recordTime.isBefore(earlyTime)) {
                            drinkRecord.setDate(day1.toString());
                        }

                        // Uses the possibly reassigned date, so the comparison orders records
                        // across midnight correctly.
                        org.joda.time.LocalDateTime drinkRecordDateTime = org.joda.time.LocalDateTime.parse( drinkRecord.getDate() + " " + drinkRecord.getTime(), dateTimeFormatter);
                        if (daytime==null || daytime.isBefore(drinkRecordDateTime)) {
                            daytime = drinkRecordDateTime;
                            lastDrinkRecord = drinkRecord;
                        }
                    }
                }
                TrackerLog.getInstance(context).logToService("Search  last drink time(Nightmare)");
            } else {
                // Without day crossing, the database picks the last record for the date directly.
                lastDrinkRecord = WaterDBManager.getInstance().getLastDrinkRecordOnDate(context, prefs.getCurrentDate());

                TrackerLog.getInstance(context).logToService("Search  last drink time");
            }

            Date lastDrinkTime = null;
            if (lastDrinkRecord != null) {
                // If parsing fails and returns null, the branch below falls back to the start
                // time.
                lastDrinkTime = DateFormatUtil.parseDateTime(lastDrinkRecord.getDate() + " " + lastDrinkRecord.getTime());
                TrackerLog.getInstance(context).logToService("find last drink time:" + lastDrinkTime);
            }

            if (lastDrinkTime != null) {
                // Example: last drink 10:20, interval 60 gives base 11:20; with now at 12:05,
                // nextAlarmAfterNow yields 11:20:30 and then 12:20:30.
                calendarLocal.setTime(lastDrinkTime);
                calendarLocal.add(Calendar.MINUTE, interval);

                // 上一次喝水时间加上间隔仍早于开始时间时，
                // 下一次提醒当做今天第一次喝水进行安排即可
                if (calendarLocal.getTime().before(startTime)) {
                    // When the last drink plus the interval is still before the day's start (a
                    // drink long before the window), the day is treated as if no drink had been
                    // taken yet.
                    nextReminderTime = nextAlarmAfterNow(context, startTime);
                    TrackerLog.getInstance(context).logToService("Drink far before start time,next time generate  from start time");
                    Log.d("NotificationScheduler", "Generate nextAlarmTime from start time:" + startTime.toString());
                } else {
                    nextReminderTime = nextAlarmAfterNow(context, calendarLocal.getTime());
                    TrackerLog.getInstance(context).logToService("next time generated from last drink time");
                    Log.d("NotificationScheduler", "Generate nextAlarmTime from last drink time:" + lastDrinkTime.toString());
                }
            } else {
                // Covers records that exist for the date but give no parsable date-time.
                nextReminderTime = nextAlarmAfterNow(context, startTime);
                TrackerLog.getInstance(context).logToService("no valide last drink time found, next time generated from start time");
                Log.d("NotificationScheduler", "Generate nextAlarmTime from start time:" + startTime.toString());
            }
        }

        // 上面生成的提醒时间，不能超出了提醒结束时间（允许40秒误差）
        if (nextReminderTime.before(endTime) || (nextReminderTime.getTime() - endTime.getTime()<40000)) {
            // The combined condition amounts to a difference of under 40 seconds, which lets a
            // slot pinned at :30 just past the end through. Example: end 22:00:00 and next
            // 22:00:30 differ by 30000 ms and pass.
            TrackerLog.getInstance(context).logToService("schedule reminders with next reminder time:" + nextReminderTime.toString());
            scheduleRemindersInRange(context, nextReminderTime, endTime, cancelAll);
        } else {
            TrackerLog.getInstance(context).logToService("next alarm time is out of reminder time range:" + nextReminderTime.toString());
            saveNextReminderTime(context, null);
        }
    }

    /**
     * 将基准时间按提醒间隔往后推，直到不早于当前时间。
     * 结果的秒固定为30秒。
     * @param baseCalendar 基准时间
     */
    private static Date nextAlarmAfterNow(Context context, Date baseCalendar) {
        // Example: base 08:00, interval 45, now 09:10:12 steps through 08:00:30 and 08:45:30 to
        // 09:30:30. The loop only ends if the stored interval is positive. A base already at or
        // after now is returned unchanged apart from the seconds.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int interval = sharedPref.getInt("NotificationInterval", 60);

        Calendar calendarBase = Calendar.getInstance();
        // 先将当前时间记录下来
        Date today = calendarBase.getTime();

        calendarBase.setTime(baseCalendar);
        calendarBase.set(Calendar.SECOND, 30);
        calendarBase.set(Calendar.MILLISECOND, 0);

        while (calendarBase.getTime().before(today)) {
            calendarBase.add(Calendar.MINUTE, interval);
        }

        return calendarBase.getTime();
    }

    /**
     * The target comes from the adjustment record when it belongs to the logical date, otherwise
     * from the weight record for that date. The capacity is compared as millilitres, so an ounce
     * total is converted first.
     */
    private static boolean isDailyTargetReached(Context context, Preferences prefs) {
        WeightRecord todayRecord = prefs.getAdjustmentWater();
        if (todayRecord == null || !prefs.getCurrentDate().equals(todayRecord.getDate())) {
            todayRecord = prefs.getWeightForDate(prefs.getCurrentDate());
        }

        double todayDrank = WaterDBManager.getInstance().getDailyTotal(context, prefs.getCurrentDate());
        if ("OZ".equalsIgnoreCase(prefs.getUserWaterUnit())) {
            todayDrank = UnitConversions.ouncesToMl(todayDrank);
        }

        boolean achieved = false;
        try {
            // Reached when target is less than or equal to consumed at scale 2. Any exception,
            // such as a null record, is reported and counted as reached, which stops the pass from
            // scheduling reminders.
            achieved = (DecimalCompare.compareDoublesScaled(todayRecord.getCapacity(), todayDrank, 2) <= 0);
        } catch (Exception e) {
            TrackerLog.reportException(context, e, false);
            achieved = true;
        }

        return achieved;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT identifies the single day-change alarm, so
     * cancelling it first and setting it again replaces any earlier one.
     */
    public static void setDayChangeAlarm(Context context, long triggerAtMillis) {
        Intent intent = new Intent(context, SystemBootReceiver.class);
        intent.setAction("com.seltavio.drinkwater.action.day_change");
        Preferences prefs = Preferences.getInstance(context);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

        // On API 21 and later, a parallel job is kept alongside the alarm, so the old job is
        // cancelled here and a new one is scheduled below with the same trigger.
        if (Build.VERSION.SDK_INT > 20) {
            AlarmJobs.cancelDayChangeJob(context);
        }

        if (Build.VERSION.SDK_INT > 22) {
            // On API 23 and later, setExactAndAllowWhileIdle lets the alarm fire during Doze;
            // older versions use plain set.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
        }
        else{
            am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
        }

        if (Build.VERSION.SDK_INT > 20) {
            AlarmJobs.scheduleDayChangeJob(context, triggerAtMillis);
            AlarmJobs.logPendingJobs(context);
        }

        // Clears the preference flag once a new day-change trigger has been armed.
        prefs.setDayChangeTrigger(false);
    }

    /**
     * Undoes scheduleAlarms: that method uses request codes 1..N with N saved as AlarmCount, and
     * this loop covers 0..N. PendingIntent matching ignores extras, so these bare intents still
     * match. Jobs are cancelled with ids 1..N+1. A missing AlarmCount defaults to 1, which covers
     * codes 0 and 1.
     */
    public static void cancelAlarms(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Preferences prefs = Preferences.getInstance(context);

        int alarmCount = prefs.getInt2("AlarmCount", 1);
        for (int i = 0; i <= alarmCount; i++) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.cancel(alarmIntent);

            if (Build.VERSION.SDK_INT > 20) {
                AlarmJobs.cancelReminderJob(context, i + 1);
            }
        }

        // 再取消一次 flags 为 0 的 request code 0 的闹钟
        Intent intent = new Intent(context, AlarmReceiver.class);
        // Request code 0 registered with flags 0 is a separate PendingIntent lookup, so it is
        // cancelled separately.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmMgr.cancel(alarmIntent);

        prefs.setReminderMap(null);
        prefs.setInt("AlarmCount", 0);
        String alarmList = prefs.getString("AlarmList", "");
        // Cuts AlarmList back to the part before the DrinkAlarm block, which keeps the DayChange
        // line written by scheduleDayChangeAlarm.
        int index = alarmList.indexOf("DrinkAlarm:");
        if (index != -1) {
            alarmList = alarmList.substring(0, index);
            prefs.setString("AlarmList", alarmList);
        }

        prefs.setString("ReminderList", "");
    }

    /**
     * Does not cancel anything itself; callers reach it only after cancelAlarms. Each slot gets
     * request code and job id i+1, plus extras naming its code and trigger time for AlarmReceiver.
     * AlarmCount is saved so the next cancelAlarms can find every code.
     */
    public static void scheduleAlarms(Context context, List<Long> alarmList) {
        Preferences prefs = Preferences.getInstance(context);

        Calendar calendar = Calendar.getInstance();

        StringBuilder sb = new StringBuilder();
        sb.append("DrinkAlarm:\n");
        logSdkVersion(context);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        HashMap<Long,Boolean> map = new HashMap<Long, Boolean>();
        for (int i = 0; i < alarmList.size(); i++) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra("alarmRequestCode", i + 1);
            intent.putExtra("alarmTime", alarmList.get(i));
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, i + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT > 22) {
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmList.get(i), alarmIntent);
            }
            else{
                alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmList.get(i), alarmIntent);
            }

            if (Build.VERSION.SDK_INT > 20) {
                AlarmJobs.scheduleReminderJob(context, i + 1, alarmList.get(i));
            }

            // Every scheduled time starts mapped to false in the reminder map.
            map.put(alarmList.get(i), false);

            calendar.setTimeInMillis(alarmList.get(i));
            sb.append(calendar.getTime().toString());
            sb.append("\n");
        }

        prefs.setReminderMap(map);
        prefs.setInt("AlarmCount", alarmList.size());

        TrackerLog.getInstance(context).logToService("schedule reminders:" + sb.toString());

        if (Build.VERSION.SDK_INT > 20) {
            AlarmJobs.logPendingJobs(context);
        }

        // Appends the DrinkAlarm block after whatever AlarmList already holds, normally the single
        // DayChange line.
        String alarmStrings = prefs.getString("AlarmList", "");
        alarmStrings += sb.toString();
        Preferences.getInstance(context).setString("AlarmList", alarmStrings);
    }

    private static void logSdkVersion(Context context) {
        String version = Build.VERSION.RELEASE;
        int sdk = Build.VERSION.SDK_INT;

        TrackerLog.getInstance(context).logToService("SDK Version:" + version + "(" + sdk + ")" );
    }

    /**
     * @param startTime 推荐的起始时间
     * @param endTime 配置默认的结束时间
     * @param realSchedule 是否真正将提醒设置到 AlarmManager 中
     */
    private static void scheduleRemindersInRange(Context context, Date startTime, Date endTime, boolean realSchedule) {
        // Builds slots at :30 every interval while before the end. After the loop the calendar
        // sits on the first slot at or after the end; if one minute earlier is still before the
        // end, an extra slot at :00 is added. Example: start 09:00:30, interval 60, end 22:00
        // gives 09:00:30 through 21:00:30, then 22:00:30 minus a minute is 21:59:30, stored as
        // 21:59:00. If that extra slot is already past, the stored next time is cleared and
        // nothing further is saved.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int interval = sharedPref.getInt("NotificationInterval", 60);
        Preferences prefs = Preferences.getInstance(context);

        List<Long> alarmList = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startTime);
        calendar.set(Calendar.SECOND, 30);
        calendar.set(Calendar.MILLISECOND, 0);

        Date now = Calendar.getInstance().getTime();

        while(calendar.getTime().before(endTime)) {
            Log.e("NotificationScheduler", "Drink alarm:" + calendar.getTime().toString());
            alarmList.add(calendar.getTimeInMillis());
            calendar.add(Calendar.MINUTE, interval);
        }

        calendar.add(Calendar.MINUTE, -1);
        if (calendar.getTime().before(endTime)) {
            calendar.set(Calendar.SECOND, 0);
            if (calendar.getTime().after(now)) {
                Log.e("NotificationScheduler", "Drink alarm:" + calendar.getTime().toString());
                alarmList.add(calendar.getTimeInMillis());
            }
            else {
                saveNextReminderTime(context, null);
                return;
            }
        }

        // 获取下次提醒时间
        Date nextAlarmTime = findNextAlarmTime(context, alarmList);
        // The next time is found before pruning because pruning drops every slot earlier than it.
        // ReminderList stores the pruned list even on passes that do not register alarms.
        if (nextAlarmTime != null) {
            TrackerLog.getInstance(context).logToService("Next alarm time:" + nextAlarmTime.toString());
        }
        else {
            TrackerLog.getInstance(context).logToService("no valide next alarm time.");
        }

        // 删除不需要提醒的alarm
        pruneAlarmList(context, alarmList, nextAlarmTime);

        // 记录下今天的提醒列表、下次提醒时间
        saveReminderList(context, alarmList);
        saveNextReminderTime(context, nextAlarmTime);

        // An empty list registers nothing, but when realSchedule is true the earlier cancelAlarms
        // has already cleared the old alarms.
        if (realSchedule && alarmList.size() != 0) {
            scheduleAlarms(context, alarmList);
        }
    }

    /**
     * Stores the slots as comma-joined "yyyy-MM-dd HH:mm:ss" strings in the default locale; the
     * trailing comma is removed, and an empty list stores an empty string.
     */
    private static void saveReminderList(Context context, List<Long> list) {
        Preferences prefs = Preferences.getInstance(context);

        Calendar calendar = Calendar.getInstance();
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (Long time : list) {
            calendar.setTimeInMillis(time);
            sb.append(sdf.format(calendar.getTime()));
            sb.append(",");
        }

        int index = sb.lastIndexOf(",");
        if (index != -1) {
            sb.deleteCharAt(index);
        }

        prefs.setString("ReminderList", sb.toString());
    }

    /**
     * 会删除这些提醒：
     * 1.不在提醒时间范围内的提醒
     * 2.早于下次提醒时间的提醒
     * 3.开启进度判断时，未落后于进度的提醒
     * 下次提醒时间为空时，删除全部提醒
     */
    private static void pruneAlarmList(Context context, List<Long> alarmList, Date nextReminderTime) {
        // Mirrors the first-of-day logic of findNextAlarmTime, so the slot that search chose is
        // never removed. A slot equal to the next time is kept because the comparison is strict.
        // Example: slots 09:00:30, 10:00:30 and 11:00:30 with next 10:00:30, something drunk and
        // mode one off leave 10:00:30 and 11:00:30.
        Preferences prefs = Preferences.getInstance(context);
        Calendar calendar = Calendar.getInstance();

        // Whether or not has fired alarms for today
        boolean neverFired = prefs.getString("FiredAlarmList", "").isEmpty();

        boolean nothingDrunkToday = (DecimalCompare.compareDoublesScaled(prefs.getUserWaterAmount(), 0, 2) <= 0);

        // reminder mode:0 for no reminder, 1 for no reminder when drunk, 2 for mute reminder when drunk, 3 for normal reminder
        boolean isAdhead = prefs.isTodayReminderModeOne();

        List<Long> alarmsToRemove = new ArrayList<>();
        if (nextReminderTime != null) {
            for (Long time : alarmList) {
                calendar.setTimeInMillis(time);

                // 不在提醒时间范围中的闹钟，需要删除
                if (!ReminderHelper.shouldNotify(context, prefs.getTimeSchedules(), calendar.getTime())) {
                    alarmsToRemove.add(time);
                    // As in findNextAlarmTime, an out-of-range slot uses up the first-of-day exemption
                    neverFired = false;
                    continue;
                }

                // 当天第一个闹钟
                if (neverFired) {
                    neverFired = false;

                    if (nothingDrunkToday) {
                        // The day's first in-range slot is kept unconditionally when nothing has
                        // been drunk yet.
                        continue;
                    }
                }


                if (calendar.getTime().before(nextReminderTime)) {
                    // 在下次提醒之前的提醒都需要删除
                    alarmsToRemove.add(time);
                }
                // 已经在进度范围内的提醒都不需要了
                else if (!ReminderHelper.isBehindGoal(context, calendar.getTime()) & isAdhead) {
                    alarmsToRemove.add(time);
                }
            }

            alarmList.removeAll(alarmsToRemove);
        }
        else {
            // nextReminderTime为null时，说明今天不需要提醒了，可以直接都删除。
            alarmList.clear();
        }
    }

    /**
     * Rebuilds the last non-snooze notification moment from the date and time that
     * showReminderNotification stores. If parsing fails, it returns the current time truncated to
     * the minute.
     */
    public static Date parseDateTime(Context context, Preferences prefs) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        String dateTime = prefs.getNotifyDate() + " " + prefs.getNotifyTime();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        try {
            calendar.setTime(sdf.parse(dateTime));
        } catch (ParseException e) {
            e.printStackTrace();
            TrackerLog.reportException(context, e, false);
        }
        return calendar.getTime();
    }

    /**
     * Decides which calendar day counts as the logical current day and switches to it only when
     * the stored date differs, so repeated calls are no-ops. With a crossed schedule ending at
     * 02:00, 01:30 still belongs to yesterday; at 02:00:20 the truncated 02:00 is not before the
     * end, so today takes over.
     */
    public static void checkDayChange(Context context, Preferences prefs) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date currentDate = calendar.getTime();

        Map<String, Date> startEndDates = ReminderHelper.getDayBounds(context, DateFormatUtil.getYesterdayString());
        Date startDate = startEndDates.get("start");
        Date endDate = startEndDates.get("end");

        // 对于跨天提醒设置（如昨天23:00到今天5:00），在昨天设置的结束时间之前仍算作昨天
        // 而对于没有跨天设置的，直接以今天为准
        boolean isCrossedDays = ReminderHelper.isNonMidnightOnOtherDay(startDate, endDate);
        if (isCrossedDays) {
            if (currentDate.before(endDate)) {
                if (!prefs.getCurrentDate().equals(DateFormatUtil.getYesterdayString())) {
                    onDateChanged(context, prefs, DateFormatUtil.getYesterdayString());
                }
            }
            else {
                if (!prefs.getCurrentDate().equals(DateFormatUtil.getTodayString())) {
                    onDateChanged(context, prefs, DateFormatUtil.getTodayString());
                }
            }
        }
        else {
            if (!prefs.getCurrentDate().equals(DateFormatUtil.getTodayString())) {
                onDateChanged(context, prefs, DateFormatUtil.getTodayString());
            }
        }
    }

    /**
     * saveWeightForDate runs before setCurrentDate, so the weight is stored under the new date
     * before it becomes current. Cached totals, cup count and percent are rebuilt from the
     * database for that date. They can be non-zero when records already exist, for example after
     * switching back to yesterday.
     */
    public static void onDateChanged(Context context, Preferences prefs, String date) {
        AppInfo.record("DayChange");

        TrackerLog.getInstance(context).logToService("Date change to " + date);

        prefs.saveWeightForDate(date);
        prefs.setCurrentDate(date);

        double total = WaterDBManager.getInstance().getDailyTotal(context, date);
        int cups = WaterDBManager.getInstance().countDrinkRecordsOnDate(context, date);
        double lastCapacity = 0;
        DrinkRecord record = WaterDBManager.getInstance().getLastDrinkRecordOnDate(context, date);
        if (record!=null) {
            lastCapacity = record.getCapacity();
        }

        // Converts to millilitres when the unit is OZ, the same conversion isDailyTargetReached
        // applies to the database total.
        if("OZ".equalsIgnoreCase(prefs.getUserWaterUnit())){
            total = UnitConversions.ouncesToMl(total);
            lastCapacity = UnitConversions.ouncesToMl(lastCapacity);
        }
        prefs.setUserWaterInfo(String.valueOf(total));
        prefs.setUserLastWaterInfo(lastCapacity + "");
        prefs.setCupCount(cups);
        prefs.setCupNumber(0);
        int percent = Math.round(WaterDBManager.getInstance().getDailyPercent(context, date));
        prefs.setTodayFinish(String.valueOf(percent));
        prefs.setWidgetProgress(String.valueOf(percent));

        // Emptying the fired list restores the first-of-day exemption used by findNextAlarmTime
        // and pruneAlarmList.
        prefs.setString("FiredAlarmList", "");
        DebugHelper.updateHistoryWater(context);
        WearSync.sendWidgetUpdate(context);

        // Rolls the modes forward, so a change to the configured reminder mode applies to today
        // only from the next date change.
        prefs.setYesterdayReminderMode(prefs.getTodayReminderMode());
        prefs.setTodayReminderMode(prefs.getReminderMode());

        AutoStartTipManager autoStartTipManager = new AutoStartTipManager(context, null);
        // When the launcher check is true, both stored auto-start tip flags are reset to false.
        if (autoStartTipManager.isCurrentLauncherHuawei()) {
            prefs.setBoolean("AutoStart", false);
            prefs.setBoolean("ProtectedApps", false);
        }
        prefs.setFlag(false);
    }

    /**
     * By default the trigger is one day after the parsed logical date, with seconds set to 30.
     * With a crossed schedule, the trigger is the end instant instead, including that instant's
     * own seconds, because setTime replaces every field.
     */
    private static void scheduleDayChangeAlarm(Context context, Preferences prefs) {
        Map<String, Date> startEndDates = ReminderHelper.getDayBounds(context, prefs.getCurrentDate());
        Date startDate = startEndDates.get("start");
        Date endDate = startEndDates.get("end");

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateFormatUtil.parseDate(prefs.getCurrentDate()));
        calendar.set(Calendar.SECOND, 30);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);

        boolean isCrossedDays = ReminderHelper.isNonMidnightOnOtherDay(startDate, endDate);
        if (isCrossedDays) {
            calendar.setTime(endDate);
        }

        Log.e("NotificationScheduler", "Day change alarm:" + calendar.getTime().toString());
        TrackerLog.getInstance(context).logToService("schedule day change alarm:" + calendar.getTime().toString());
        setDayChangeAlarm(context, calendar.getTimeInMillis());

        // Overwrites AlarmList so it holds only this line; DrinkAlarm blocks are appended after it
        // and trimmed back to it by cancelAlarms.
        prefs.setString("AlarmList", "DayChange:" + calendar.getTime().toString() + "\n");
    }

    /**
     * Returns early once today's percent reaches 100. Otherwise it replaces notification 1, whose
     * Snooze action and content intent reuse request code 0 PendingIntents.
     */
    public static void showReminderNotification(Context context, boolean blackout, boolean isSnooze, boolean isFromJob, boolean isMissed) {
        Preferences prefs = Preferences.getInstance(context);

        float todayPercent = WaterDBManager.getInstance().getDailyPercent(context, prefs.getCurrentDate());
        if (todayPercent >= 100.0F) {
            return;
        }

        NotificationManagerCompat mNM = NotificationManagerCompat.from(context);
        mNM.cancel(1);
        Intent snoozeIntent = new Intent("com.seltavio.drinkwaterpro.snooze");
        snoozeIntent.setClass(context, SnoozeReceiver.class);
        PendingIntent piSnoze = PendingIntent.getBroadcast(context, 0, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The locale is applied before any getString call, so the notification text uses the
        // user's language.
        AppInitializer.applyLocale(context, prefs.getLanguage());

        android.support.v4.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(context);


        builder.setAutoCancel(true);

        // setOnlyAlertOnce keeps sound and vibration from repeating if id 1 is updated while still
        // shown.
        builder.setOnlyAlertOnce(true);

        //设置状态栏小图标
        builder.setSmallIcon(R.drawable.icon_drink);
        // The badge number is the cup count cached by onDateChanged and related updates.
        builder.setNumber(prefs.getCupCount());
        //设置状态栏的显示的信息
        builder.setTicker(context.getString(R.string.app_name));

        //设置通知可查看的内容
        Intent drinkIntent = new Intent("com.seltavio.drinkwaterpro.notification.action.drink");
        // The wearable drink action goes to WearIntentService with the posting timestamp, while
        // the phone's drink action opens SplashActivity.
        drinkIntent.setClass(context, WearIntentService.class);
        drinkIntent.putExtra("timestamp",System.currentTimeMillis());
        PendingIntent discardPendingIntent = PendingIntent.getService(context, 0, drinkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create the Wearable Action
        NotificationCompat.Action drinkAction = new NotificationCompat.Action.Builder(
                R.drawable.icon_wear_drink, context.getString(R.string.drink), discardPendingIntent)
                .build();
        NotificationCompat.Action snoozeAction = new NotificationCompat.Action.Builder(
                R.drawable.icon_snooze, context.getString(R.string.snooze), piSnoze)
                .build();

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

        // Add the action to the the wearable extender
        wearableExtender.addAction(drinkAction)
                .addAction(snoozeAction);

        // Set the background of the watch
        wearableExtender.setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_wear_bg));

        // Apply the wearable extensions to the notification builder
        builder.extend(wearableExtender);


        Log.e("NotificationScheduler", "Less reminder notification:" + (blackout?"true":"false"));

        // A blackout reminder is silent: no sound, vibration or light defaults are set.
        if(!blackout){
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            StringBuilder sb = new StringBuilder();
            // Sound plays only when enabled and the notification stream volume is non-zero. A URI
            // that RingtoneManager cannot resolve is replaced by the bundled raw sound, and that
            // choice is saved for future reminders.
            if(prefs.isNotificationSoundEnabled()&&currentVolume!=0) {
                Uri uri = Uri.parse(prefs.getNotificationSoundUrl());
                if(RingtoneManager.getRingtone(context, uri) == null){
                    uri = Uri.parse("android.resource://com.seltavio.drinkwaterpro/raw/message");
                    prefs.setNotificationSoundUrl("android.resource://com.seltavio.drinkwaterpro/raw/message");
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notification_default_sound_EnableKey", true).commit();
                }
                builder.setSound(uri);

                sb.append(uri.getPath() + " (" + currentVolume + ")");
            }
            else{
                sb.append("No sound:" + (prefs.isNotificationSoundEnabled()?"Enable":"Disable") + " volume:" + currentVolume);
            }

            int defaults = 0;

            if(prefs.isVibrationEnabled()) {
                defaults = defaults | Notification.DEFAULT_VIBRATE;
                sb.append(" Vibrate");
            }

            if(prefs.isLedEnabled()) {
                defaults = defaults | Notification.DEFAULT_LIGHTS;
                sb.append(" LED");
            }
            TrackerLog.getInstance(context).logToService(sb.toString());

            builder.setDefaults(defaults);
        }

        builder.setColor(context.getResources().getColor(R.color.nav_green));
        Intent drinkingIntent = new Intent();
        drinkingIntent.setClass(context, SplashActivity.class);
        drinkingIntent.putExtra("drink", true);
        drinkingIntent.putExtra("FromNotification", true);

        String tip;
        double todayTotal = WaterDBManager.getInstance().getDailyTotal(context, Preferences.getInstance(context).getCurrentDate());
        // Zero consumed at scale 2 selects the no-water text. Otherwise the text shows consumed
        // and remaining amounts in the user's unit.
        if(DecimalCompare.compareDoublesScaled(todayTotal, 0, 2) <= 0) {
            tip = context.getString(R.string.notifynowater);
        }
        else {
            WeightRecord todayRecord = prefs.getAdjustmentWater();
            if (todayRecord == null || !prefs.getCurrentDate().equals(todayRecord.getDate())) {
                todayRecord = prefs.getWeightForDate(prefs.getCurrentDate());
            }
            // The target is stored in millilitres, so it is converted to ounces when the unit is
            // OZ. Example: target 2000 ml, unit ml, 750 drunk gives 750 consumed and 1250
            // remaining.
            double target = todayRecord.getCapacity();
            if (prefs.getUserWaterUnit().equalsIgnoreCase("OZ")) {
                target = UnitConversions.mlToOunces(target);
            }

            String unit = context.getString(R.string.oz);
            if (prefs.getUserWaterUnit().equalsIgnoreCase("ml")) {
                unit = context.getString(R.string.ml);
            }
            tip = context.getString(R.string.notification_format, NumberFormatter.formatOneDecimal(todayTotal + ""), NumberFormatter.formatOneDecimal(target - todayTotal+""), unit);
        }

        builder.setContentTitle(context.getString(R.string.notifytitle));
        builder.setContentText(tip);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, drinkingIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.icon_drink, context.getString(R.string.drink), pendingIntent);
        builder.setContentIntent(pendingIntent);
        builder.addAction(R.drawable.icon_later, context.getString(R.string.snooze), piSnoze);
        mNM.notify(1, builder.build());

        TrackerLog.getInstance(context).logToService((blackout?"Mute" : "")+(isSnooze?"Snooze" : "") + "Reminder notification showed:" + tip);

        // Only non-snooze reminders count as fired. Recording one empties the first-of-day
        // exemption for later scheduling, and the stored date and time feed parseDateTime.
        if (!isSnooze) {
            prefs.setNotifyDate(DateFormatUtil.getTodayString());
            prefs.setNotifyTime(DateFormatUtil.getCurrentTimeString());
            StringBuilder sb = new StringBuilder(prefs.getString("FiredAlarmList", ""));
            sb.append(Calendar.getInstance().getTime().toString());
            sb.append("\t");
            if (isMissed) {
                sb.append("Missed");
            }
            else {
                sb.append(isFromJob ? "Job" : "Alarm");
            }
            prefs.setString("FiredAlarmList", sb.toString() + "\n");

            TrackerLog.getInstance(context).logToService("Fired reminders:" + sb.toString());

            // Recomputes the next time without re-registering alarms (schedule=false), leaving the
            // already-registered slots in place.
            if (prefs.isSmartReminder()) {
                scheduleAutoReminders(context, false);
            }
            else {
                FixedTimeScheduler.scheduleReminders(context, false);
            }
        }

        String valueStr = "";
        // Maps the configured mode to an analytics label; modes outside 0 to 3 send an empty
        // label.
        switch (prefs.getReminderMode()) {
            case 0:
                valueStr = "ReminderOff";
                break;
            case 1:
                valueStr = "NoReminderAhead";
                break;
            case 2:
                valueStr = "MuteReminderAhead";
                break;
            case 3:
                valueStr = "NormalReminder";
                break;
            default:
                break;
        }
        GoogleAnalyticsHelper.sendSampledEvent(context, "NotificationMode", "AutoReminder", valueStr, Long.valueOf(0));
    }

    /**
     * Reads the database total for the logical date, not the cached preference amount that
     * findNextAlarmTime and pruneAlarmList use.
     */
    public static boolean hasNotDrankToday(Context context) {
        Preferences prefs = Preferences.getInstance(context);
        String date = prefs.getCurrentDate();
        double waterDrunk = WaterDBManager.getInstance().getDailyTotal(context, date);

        return DecimalCompare.compareDoublesScaled(waterDrunk, 0, 2) <= 0;
    }
}
