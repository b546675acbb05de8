/*
 * Wraps JobScheduler to book and cancel the app's timed jobs: per-reminder jobs, fixed-time
 * reminder jobs, one day-change job and one snooze job, plus two readers of the pending queue.
 * Each schedule method turns an absolute wall-clock time into a delay from now, uses it as the
 * minimum latency and allows 30 more seconds before the forced deadline. Reminder and fixed-time
 * jobs carry their target time in an "alarmTime" extra, which the job services and hasMissedAlarm
 * read back. Caller ids are offset by 100 or 500, and day-change and snooze use the fixed ids 1
 * and 2, so each cancel method must apply the same id as its schedule method.
 */
package com.seltavio.drinkwaterpro.jobs;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.util.Preferences;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@TargetApi(21)
public class AlarmJobs {
    public static void scheduleReminderJob(Context context, int jobId, long nextAlarmTime) {
        // The scheduler id is jobId + 100, so reminder 3 becomes job 103; cancelReminderJob uses
        // the same offset, and the two must change together.
        JobInfo.Builder builder = new JobInfo.Builder(jobId + 100, new ComponentName(context, ReminderJobService.class));
        long delta = nextAlarmTime - System.currentTimeMillis();

        builder.setMinimumLatency(delta);
        // Example: an alarm at 10:30:00 scheduled at 10:00:00 gives a delta of 1,800,000 ms and a
        // deadline of 1,830,000 ms, so the job runs within that 30-second window.
        builder.setOverrideDeadline(delta + 30 * DateUtils.SECOND_IN_MILLIS);

        PersistableBundle pb = new PersistableBundle();
        // The target time travels with the job so the service can spot repeat, late or
        // time-shifted firings, and so hasMissedAlarm can match it against the reminder map.
        pb.putLong("alarmTime", nextAlarmTime);
        builder.setExtras(pb);

        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        try {
            // Scheduling with an id that is already pending replaces the earlier job. A failure
            // here is swallowed, and the debug line below still reports the job as scheduled.
            jobScheduler.schedule(builder.build());
        } catch (Exception e) {

        }
        Log.d("Jobs", "Schedule job:" + jobId);
    }

    //Cancel Job
    public static void cancelReminderJob(Context context, int jobId) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Same +100 offset as scheduleReminderJob, so the id the caller passes here maps to the
        // job it booked.
        jobScheduler.cancel(jobId + 100);
        Log.d("Jobs", "Cancel job:" + jobId);
    }

    public static void scheduleFixedReminderJob(Context context, int jobId, long nextAlarmTime) {
        // Fixed-time reminders use offset 500, so id 3 becomes job 503, matching
        // cancelFixedReminderJob.
        JobInfo.Builder builder = new JobInfo.Builder(jobId + 500, new ComponentName(context, FixedReminderJobService.class));
        long delta = nextAlarmTime - System.currentTimeMillis();

        builder.setMinimumLatency(delta);
        builder.setOverrideDeadline(delta + 30 * DateUtils.SECOND_IN_MILLIS);

        PersistableBundle pb = new PersistableBundle();
        pb.putLong("alarmTime", nextAlarmTime);
        builder.setExtras(pb);

        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        try {
            jobScheduler.schedule(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("Jobs", "Schedule fixed time job:" + jobId);
    }

    public static void cancelFixedReminderJob(Context context, int jobId) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(jobId + 500);
        TrackerLog.getInstance(context).logToService("Cancel fixed time job:" + jobId);
    }

    public static void scheduleDayChangeJob(Context context, long nextAlarmTime) {
        // The day-change job always uses id 1, so a new call replaces any pending day-change job.
        JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(context, ScheduleReminderJobService.class));
        long delta = nextAlarmTime - System.currentTimeMillis();

        builder.setMinimumLatency(delta);
        builder.setOverrideDeadline(delta + 30 * DateUtils.SECOND_IN_MILLIS);
        // Persisted so the job survives a reboot; JobScheduler accepts this only when the app
        // holds RECEIVE_BOOT_COMPLETED. No alarmTime extra is set, so hasMissedAlarm skips this
        // job.
        builder.setPersisted(true);

        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        try {
            jobScheduler.schedule(builder.build());
        } catch (Exception e) {

        }
        Log.d("Jobs", "Schedule day change job");
    }

    public static void cancelDayChangeJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(1);
        TrackerLog.getInstance(context).logToService("Cancel day change job");
    }


    public static void scheduleSnoozeJob(Context context, long nextAlarmTime) {
        // Snooze uses the fixed id 2 and carries no alarmTime extra, so a new snooze replaces a
        // pending one and hasMissedAlarm ignores it.
        JobInfo.Builder builder = new JobInfo.Builder(2, new ComponentName(context, SnoozeJobService.class));
        long delta = nextAlarmTime - System.currentTimeMillis();

        builder.setMinimumLatency(delta);
        builder.setOverrideDeadline(delta + 30 * DateUtils.SECOND_IN_MILLIS);

        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        try {
            jobScheduler.schedule(builder.build());
        } catch (Exception e) {

        }
        Log.d("Jobs", "Schedule snoooze job");
    }

    public static void cancelSnoozeJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(2);
        TrackerLog.getInstance(context).logToService("Cancel snooze job");
    }

    public static void logPendingJobs(Context context) {
        try {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Writes each of this app's pending jobs to both the debug log and the tracker. A
            // failure is only printed.
            List<JobInfo> jobs = jobScheduler.getAllPendingJobs();

            StringBuilder sb = new StringBuilder("PendingJob:\n");
            for (JobInfo job : jobs) {
                sb.append(job.toString());
                sb.append("\n");
            }
            Log.d("Jobs", sb.toString());
            TrackerLog.getInstance(context).logToService(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when a pending job's alarmTime is strictly before now and alarmTime plus 15
     * minutes is strictly after now, and the reminder map holds false for that time. For example,
     * at 10:10:00 a job for 10:00:00 counts but one for 09:50:00 does not. If an exception occurs,
     * the method returns false.
     */
    public static boolean hasMissedAlarm(Context context) {
        try {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MILLISECOND, 0);
            Date now = calendar.getTime();
            Preferences sp = Preferences.getInstance(context);
            for (JobInfo info : jobs) {
                PersistableBundle pb = info.getExtras();
                if (pb != null && pb.containsKey("alarmTime")) {
                    long alarmTime = pb.getLong("alarmTime");

                    // The same Calendar is reused: now has already been copied out, so it can be
                    // set to the alarm time, read as date, and then moved 15 minutes later for the
                    // upper bound.
                    calendar.setTimeInMillis(pb.getLong("alarmTime"));
                    Date date = calendar.getTime();
                    calendar.add(Calendar.MINUTE, 15);
                    if (date.before(now) && calendar.getTime().after(now)) {
                        // Only a false entry counts, meaning the time is in the reminder map but
                        // no job service has marked it fired.
                        if (sp.getReminderMap() != null && !sp.getReminderMap().get(alarmTime)) {
                            TrackerLog.getInstance(context).logToService("Find missed alarm:" + date);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
