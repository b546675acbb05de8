/*
 * Runs the day-change job booked by AlarmJobs.scheduleDayChangeJob. The day-change trigger flag in
 * Preferences makes it act once: the first run sets the flag and then calls
 * AlarmRefresher.rescheduleAlarms. While the flag stays set, later runs only log. It returns
 * false, ending the job at once.
 */
package com.seltavio.drinkwaterpro.jobs;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.util.AlarmRefresher;
import com.seltavio.drinkwaterpro.util.Preferences;

@TargetApi(21)
public class ScheduleReminderJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Context appContext = getApplicationContext();

        Preferences sp = Preferences.getInstance(appContext);
        TrackerLog.getInstance(appContext).logToService("Schedule reminders from job");
        if (!sp.isDayChangeTrigger()) {
            sp.setDayChangeTrigger(true);
            AlarmRefresher.rescheduleAlarms(getApplicationContext());
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
