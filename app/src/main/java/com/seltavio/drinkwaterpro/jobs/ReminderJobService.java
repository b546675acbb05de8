/*
 * Handles a reminder job from AlarmJobs and either shows a drink reminder or sends
 * NotificationScheduler's boot broadcast. It first applies the same alarmTime checks as
 * FixedReminderJobService: repeat firings, firings over an hour off target, and targets before a
 * recorded time change. It then stops if the reminder mode is 0, or if the time from
 * NotificationScheduler.parseDateTime is within 5 minutes of now. That time is pulled back one
 * minute when it is the day's last reminder. Only after that does it choose between the smart and
 * plain notification, judging intake from today's stored water amount.
 */
package com.seltavio.drinkwaterpro.jobs;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.seltavio.common.TrackerLog;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.developer.ErrorLog;
import com.seltavio.drinkwaterpro.developer.UsageTimes;
import com.seltavio.drinkwaterpro.util.DecimalCompare;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@TargetApi(21)
public class ReminderJobService extends JobService {

    private final String logTag = "ReminderJobService";
    @Override
    public boolean onStartJob(final JobParameters params) {
        Context appContext = getApplicationContext();
        long startTime = System.currentTimeMillis();
        long endTime = System.currentTimeMillis();
        Date now;

        Log.e(logTag, "detected water drink information at "
                + Calendar.getInstance().getTime().toString());

        TrackerLog.getInstance(appContext).logToService("Drink alarm job triggered.");

        // A fresh Preferences object is built here, while isLastReminderOfDay and the other job
        // services use Preferences.getInstance.
        Preferences sp = new Preferences(appContext);
        try {
            PersistableBundle pb = params.getExtras();
            if (pb != null && pb.containsKey("alarmTime")) {
                long alarmTime = pb.getLong("alarmTime", 0);
                HashMap<Long, Boolean> firedAlarmTimes = sp.getReminderMap();

                // true means an earlier run handled this alarm, false means pending; a time
                // missing from the map skips this check and is not added.
                if (firedAlarmTimes != null && firedAlarmTimes.get(alarmTime) != null) {
                    if (firedAlarmTimes.get(alarmTime)) {
                        // This alarm has already been fired. Skip
                        TrackerLog.getInstance(appContext).logToService("alarm already fired.");
                        return false;
                    } else {
                        // The time is marked fired before the checks below, so a rejected run
                        // still blocks repeats of the same job.
                        firedAlarmTimes.put(alarmTime, true);
                        sp.setReminderMap(firedAlarmTimes);
                    }
                }

                // Example: a target of 09:00 running at 10:30 is 90 minutes off, more than an hour
                // either way, so nothing is shown.
                if (Math.abs(Calendar.getInstance().getTimeInMillis() - alarmTime) > DateUtils.HOUR_IN_MILLIS) {
                    Log.d(logTag, "fire by date change to future.");
                    TrackerLog.getInstance(appContext).logToService("fire by date change to future.");
                    GoogleAnalyticsHelper.sendEvent(appContext, "Notification", "ErrorAlarm", "DateChange");
                    return false;
                }

                UsageTimes usageTimes = UsageTimes.getInstance();
                long recordedAlarmTime = usageTimes.getSystemTimeChangeTime(appContext);
                // A recorded system time change later than the target means the change caused this
                // firing, so it is dropped.
                if (recordedAlarmTime - alarmTime > 0L) {
                    Log.d(logTag, "fire by time change to future");
                    TrackerLog.getInstance(appContext).logToService("fire by time change to future.");
                    GoogleAnalyticsHelper.sendEvent(appContext, "Notification", "ErrorAlarm", "TimeChange");
                    return false;
                }
            }

            // Mode 0 shows nothing. The boot broadcast is sent instead, and the run is logged as
            // NotificationDisabled.
            if (sp.getReminderMode() == 0) {
                GoogleAnalyticsHelper.sendEvent(appContext, "Notification", "ErrorAlarm", "NotificationDisabled");
                ErrorLog.appendError(appContext, "ErrorAlarm", "NotificationDisalbed", "JobId:"
                        + params.getJobId());
                NotificationScheduler.sendBootBroadcast(appContext);
                endTime = System.currentTimeMillis();
                TrackerLog.getInstance(appContext).logToService("Alarm job process used:" + (endTime - startTime) + "ms");
                return false;
            }

            // parseDate comes from NotificationScheduler.parseDateTime and is passed to
            // isLastReminderOfDay as the next reminder time.
            Date parseDate = NotificationScheduler.parseDateTime(appContext, sp);
            now = Calendar.getInstance().getTime();
            if (isLastReminderOfDay(appContext, parseDate)) {
                Log.d(logTag, "Today's last reminder");
                Calendar lastCalendar = Calendar.getInstance();
                lastCalendar.setTime(parseDate);
                // For the day's last reminder the time moves back one minute before the 5-minute
                // test, so 21:00 becomes 20:59.
                lastCalendar.add(Calendar.MINUTE, -1);
                parseDate = lastCalendar.getTime();
            }

            // If less than 5 min..
            if (Math.abs(parseDate.getTime() - now.getTime()) < 5 * DateUtils.MINUTE_IN_MILLIS) {
                // Example: parseDate 10:03 and now 10:00 are 3 minutes apart, under 5, so no
                // notification is shown. The boot broadcast is sent and the run is logged as
                // TooFrequent. The gap is absolute, so times up to 5 minutes in the past also
                // match.
                TrackerLog.getInstance(appContext).logToService("Less than 5 minutes since last reminder.");
                GoogleAnalyticsHelper.sendEvent(appContext, "Error", "TooFrequnet",
                        "LessThan5Minute");
                GoogleAnalyticsHelper.sendEvent(appContext, "Notification", "ErrorAlarm",
                        "TooFrequent");
                ErrorLog.appendError(appContext, "ErrorAlarm", "TooFrequent", "JobId:"
                        + params.getJobId() + "\n" + now.toString() + "\t" + parseDate.toString());
                NotificationScheduler.sendBootBroadcast(appContext);

                endTime = System.currentTimeMillis();
                TrackerLog.getInstance(appContext).logToService("Alarm job process used:" + (endTime - startTime) + "ms");

                return false;
            }

            boolean neverFired = sp.getString("FiredAlarmList", "").isEmpty();

            // noRecord is true when the stored water amount, compared with 0 at a scale of 2
            // decimals, is zero or less.
            boolean noRecord = DecimalCompare.compareDoublesScaled(sp.getUserWaterAmount(), 0d, 2) <= 0;

            // smart notification
            if (sp.isTodayReminderModeTwo() && (!neverFired || !noRecord)
                    && !ReminderHelper.isBehindGoal(appContext, Calendar.getInstance().getTime())) {
                // The smart path needs today's mode two, some history (a fired alarm or recorded
                // intake), and the user not behind goal right now.
                GoogleAnalyticsHelper.sendEvent(appContext, "Notification", "ErrorAlarm", "Smart");
                ErrorLog.appendError(appContext, "ErrorAlarm", "Smart", "JobId:" + params.getJobId());
                NotificationScheduler.showReminderNotification(appContext, true, false, true, false);
                GoogleAnalyticsHelper.sendSampledEvent(appContext, "Notification", "Show", "Job", 0L);
                endTime = System.currentTimeMillis();
                TrackerLog.getInstance(appContext).logToService("Alarm job process used:" + (endTime - startTime) + "ms");

            }else{
                // Otherwise the notification is shown with its first flag false.
                NotificationScheduler.showReminderNotification(appContext, false, false, true, false);
                GoogleAnalyticsHelper.sendSampledEvent(appContext, "Notification", "Show", "Job", 0L);
                endTime = System.currentTimeMillis();
                TrackerLog.getInstance(appContext).logToService("Alarm job process used:" + (endTime - startTime) + "ms");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns false even after a caught exception, so JobScheduler treats the job as finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * Adds the NotificationInterval preference (minutes, default 60) to the given time and reports
     * whether the result is after the end of the current day's bounds. Example: 20:30 plus 60 is
     * 21:30, so with a day ending at 21:00 it is the last reminder.
     */
    private boolean isLastReminderOfDay(Context context, Date nextRemiderTime) {
        Calendar nextReminderCal = Calendar.getInstance();
        nextReminderCal.setTime(nextRemiderTime);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int interval = pref.getInt("NotificationInterval", 60);
        nextReminderCal.add(Calendar.MINUTE, interval);
        Date nextReminderTime = nextReminderCal.getTime();
        Preferences sp = Preferences.getInstance(context);
        Map<String, ?> timeRange = ReminderHelper.getDayBounds(context, sp.getCurrentDate());
        Date end = (Date) timeRange.get("end");

        return nextReminderTime.after(end);
    }

}
