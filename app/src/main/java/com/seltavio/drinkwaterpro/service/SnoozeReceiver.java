/*
 * Serves both the snooze action from the notification and the alarm that action schedules. The
 * snooze action replaces any pending snooze alarm and job with one 15 minutes ahead (3 in debug),
 * then clears the snooze-trigger flag. The later delivery has no action and so takes the else
 * branch. That branch shows a snooze notification only while the flag is clear and then sets it,
 * so repeat deliveries are ignored.
 */
package com.seltavio.drinkwaterpro.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.AppInfo;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.jobs.AlarmJobs;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;

import java.util.Calendar;
import java.util.Locale;

public class SnoozeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is cancelled on every delivery, including the alarm path, before any
        // snooze notification is shown.
        manager.cancel(1);
        Preferences preferences = new Preferences(context);
        if(intent != null && "com.seltavio.drinkwaterpro.snooze".equals(intent.getAction())){
            GoogleAnalyticsHelper.sendEventWithDebug(context, "Notification", "action", "Snooze", 0L);

            Intent sceduleIntent = new Intent(context, SnoozeReceiver.class);
            // The pending intent uses the same component, no action and request code 0 as the one
            // set earlier, so getBroadcast matches it and cancel removes the previously scheduled
            // snooze alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    0, sceduleIntent,PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);

            // Above KITKAT_WATCH, meaning API 21 and later, a JobScheduler-based job mirrors the
            // alarm, so it is cancelled here and rescheduled below.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                AlarmJobs.cancelSnoozeJob(context);

            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            if(preferences.isDebug())
                calendar.add(Calendar.MINUTE, 3);
            else
                calendar.add(Calendar.MINUTE, 15);

            long next = calendar.getTimeInMillis();

            // On API 23 and later, setExactAndAllowWhileIdle lets the alarm fire during Doze;
            // older versions use set.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pendingIntent);
            }
            else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, next, pendingIntent);
            }

            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                AlarmJobs.scheduleSnoozeJob(context, next);
                AlarmJobs.logPendingJobs(context);
            }

            // The flag is cleared so the coming alarm delivery shows its notification exactly
            // once.
            preferences.setSnoozeTrigger(false);
            TrackerLog.getInstance(context).logToService("schedule snooze reminder");
        }
        else{
            TrackerLog.getInstance(context).logToService("snooze alarm triggered");
            if(!preferences.isSnoozeTrigger()){
                showSnoozeNotification(context);
                preferences.setSnoozeTrigger(true);
            }
            else{
                TrackerLog.getInstance(context).logToService("Snooze was handled already");
            }
        }
    }

    private void showSnoozeNotification(Context context){
        AppInfo.recordEvent("NotificationSnooze");
        try {
            // Both branches show the same notification, but with smart reminders on, a false
            // shouldNotify returns before anything is shown and before the sampled Show event is
            // sent.
            if (Preferences.getInstance(context).isSmartReminder()) {
                if (!ReminderHelper.shouldNotify(context, Preferences.getInstance(context).getTimeSchedules(), Calendar.getInstance().getTime())) {
                    return;
                }
                NotificationScheduler.showReminderNotification(context, false, true, false, false);
            } else {
                NotificationScheduler.showReminderNotification(context, false, true, false, false);
            }
            GoogleAnalyticsHelper.sendSampledEvent(context, "Notification", "Show", "Snooze", 0L);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
