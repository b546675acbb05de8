/*
 * Shows the snooze reminder when the snooze job fires. onStartJob checks and sets the shared
 * snooze flag in Preferences, then calls handleSnooze, which shows the notification unless
 * schedules are enabled and the current time falls outside them. The job reports its work as done
 * by returning false, so no jobFinished call follows.
 */
package com.seltavio.drinkwaterpro.jobs;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.seltavio.common.AppInfo;
import com.seltavio.common.TrackerLog;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;

import java.util.Calendar;

@TargetApi(21)
public class SnoozeJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Context appContext = getApplicationContext();

        TrackerLog.getInstance(appContext).logToService("Snooze job triggered");

        Preferences sp = Preferences.getInstance(appContext);
        // The flag is set before handling, so a second fire shows nothing, and a failed attempt
        // still counts as handled.
        if (!sp.isSnoozeTrigger()) {
            sp.setSnoozeTrigger(true);
            handleSnooze(appContext);
        } else {
            TrackerLog.getInstance(appContext).logToService("Snooze was handled already.");
        }
        // All work, including handleSnooze, has already run synchronously, so the job is finished
        // here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }

    private void handleSnooze(Context context) {
        AppInfo.trace("NotificationSnooze");
        try {
            // With schedules enabled, a snooze falling outside them is dropped silently, including
            // the analytics event; otherwise it always shows.
            if (Preferences.getInstance(context).isSmartReminder()) {
                if (!ReminderHelper.shouldNotify(context,
                        Preferences.getInstance(context).getTimeSchedules(),
                        Calendar.getInstance().getTime())) {
                    return;
                } else {
                    NotificationScheduler.showReminderNotification(context, false, true, true, false);
                }
            } else {
                NotificationScheduler.showReminderNotification(context, false, true, true, false);
            }
            // Reached only after a notification was shown; the early return and any exception
            // while showing both skip this event.
            GoogleAnalyticsHelper.sendSampledEvent(context, "Notification", "ShowJob", "SnoozeJob", 0L);
        } catch (Exception e) {
            // Errors are only printed, so the job still ends normally.
            e.printStackTrace();
        }
    }
}
