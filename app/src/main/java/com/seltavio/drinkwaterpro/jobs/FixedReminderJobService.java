/*
 * Runs when a fixed-time reminder job from AlarmJobs fires and decides whether to show a reminder
 * notification. If the job carries an alarmTime extra, it drops repeat firings using the shared
 * reminder map and marks the time as fired. It also drops firings that are over an hour off target
 * or that target a time before the last recorded system time change. Any other run shows the
 * reminder through NotificationScheduler, with the first flag set on the smart path. The work is
 * synchronous and false is returned, so the system treats the job as finished.
 */
package com.seltavio.drinkwaterpro.jobs;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.PersistableBundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.seltavio.common.TrackerLog;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.developer.ErrorLog;
import com.seltavio.drinkwaterpro.developer.UsageTimes;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;

import java.util.Calendar;
import java.util.HashMap;

@TargetApi(21)
public class FixedReminderJobService extends JobService {
    private final String logTag = FixedReminderJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters params) {
        Context appContext = getApplicationContext();
        long startTime = System.currentTimeMillis();
        long endTime = System.currentTimeMillis();
        try {
            Preferences sp = Preferences.getInstance(appContext);
            TrackerLog.getInstance(appContext).logToService("Fixed time job triggered.");

            PersistableBundle pb = params.getExtras();
            if (pb != null && pb.containsKey("alarmTime")) {
                // The 0 is only a fallback, since containsKey was checked just above.
                long alarmTime = pb.getLong("alarmTime", 0);
                HashMap<Long, Boolean> firedAlarmTimes = sp.getReminderMap();

                // Only times already listed in the map are tracked: true means an earlier run
                // handled this alarm, false means it is pending. A time missing from the map skips
                // this check and is not added.
                if (firedAlarmTimes != null
                        && firedAlarmTimes.get(alarmTime) != null) {
                    if (firedAlarmTimes.get(alarmTime)) {
                        // This alarm has already been fired.
                        TrackerLog.getInstance(appContext).logToService("alarm already fired.");
                        return false;
                    } else {
                        // The time is marked and saved before the checks below, so even a run
                        // rejected there counts as fired and a repeat of it is dropped.
                        firedAlarmTimes.put(alarmTime, true);
                        sp.setReminderMap(firedAlarmTimes);
                    }
                }

                // The absolute value rejects both early and late firings. Example: a target of
                // 09:00 running at 10:30 differs by 90 minutes, more than an hour, so nothing is
                // shown.
                if (Math.abs(Calendar.getInstance().getTimeInMillis() - alarmTime) > DateUtils.HOUR_IN_MILLIS) {
                    Log.d(logTag, "fire by date change to future.");
                    TrackerLog.getInstance(appContext).logToService("fire by date change to future.");
                    GoogleAnalyticsHelper.sendEvent(appContext, "Notification", "ErrorAlarm", "DateChange");
                    return false;
                }

                UsageTimes usageTimes = UsageTimes.getInstance();
                long recordedAlarmTime = usageTimes.getSystemTimeChangeTime(appContext);
                // If the recorded system time change is later than the target, the firing is
                // treated as caused by that change and dropped.
                if (recordedAlarmTime - alarmTime > 0L) {
                    Log.d(logTag, "fire by time change to future");
                    TrackerLog.getInstance(appContext).logToService("fire by time change to future.");
                    GoogleAnalyticsHelper.sendEvent(appContext, "Notification", "ErrorAlarm", "TimeChange");
                    return false;
                }
            }

            // neverFired is true when the FiredAlarmList string is empty; noRecord comes from
            // NotificationScheduler.hasNotDrankToday.
            boolean neverFired = sp.getString("FiredAlarmList", "").isEmpty();
            boolean noRecord = NotificationScheduler.hasNotDrankToday(appContext);

            // smart notification
            if (sp.isTodayReminderModeTwo() && (!neverFired || !noRecord)
                    && !ReminderHelper.isBehindGoal(appContext, Calendar.getInstance().getTime())) {
                // The smart path is taken only when today's reminder mode is two, there is some
                // history (a fired alarm or a drink today), and the user is not behind goal right
                // now. It is also logged as an ErrorAlarm with the job id.
                GoogleAnalyticsHelper.sendEvent(appContext, "Notification", "ErrorAlarm", "Smart");
                ErrorLog.appendError(appContext, "ErrorAlarm", "Smart", "JobId:" + params.getJobId());
                GoogleAnalyticsHelper.sendSampledEvent(appContext, "Notification", "Show", "Job", 0L);
                NotificationScheduler.showReminderNotification(appContext, true, false, true, false);
                endTime = System.currentTimeMillis();
                TrackerLog.getInstance(appContext).logToService("Fixed Alarm job process used:" + (endTime - startTime) + "ms");
            } else {
                // In every other case the notification is shown with its first flag false.
                GoogleAnalyticsHelper.sendSampledEvent(appContext, "Notification", "Show", "Job", 0L);
                NotificationScheduler.showReminderNotification(appContext, false, false, true, false);
                endTime = System.currentTimeMillis();
                TrackerLog.getInstance(appContext).logToService("Fixed Alarm job process used:" + (endTime - startTime) + "ms");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning false tells JobScheduler the work is done, also after a caught exception, so
        // this one-off job does not run again.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // No work outlives onStartJob, so there is nothing to stop and no retry is asked for.
        return false;
    }
}
