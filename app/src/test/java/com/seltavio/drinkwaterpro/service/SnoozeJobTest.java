/*
 * Shows a reminder at 12:20, taps its Snooze action, and checks three things: the reminder is
 * dismissed, a SnoozeReceiver alarm is armed about 15 minutes out, and a backing job with id 2 is
 * scheduled. When the alarm fires first, it shows the reminder again without adding a fired-slot
 * entry. The job that runs afterwards stays silent.
 */
package com.seltavio.drinkwaterpro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.job.JobInfo;

import com.seltavio.drinkwaterpro.jobs.SnoozeJobService;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** B4: Snooze on a reminder re-arms it in 15 minutes; alarm or job shows it once. */
@RunWith(RobolectricTestRunner.class)
public class SnoozeJobTest extends ReminderTestSupport {

    @Test
    public void snoozeRearmsInFifteenMinutesAndShowsOnce() throws Exception {
        Preferences prefs = start(12, 20);
        runAndJoin(() -> NotificationScheduler.showReminderNotification(app(), false, false, false, false));
        Notification reminder = notifications().get(0);
        // The fired list is captured after the first reminder. Comparing against it later shows
        // that the snoozed showing left the list untouched.
        String fired = prefs.getString("FiredAlarmList", "");

        // Taken just before the tap, so the alarm's trigger time can be bounded to at least 15
        // minutes and under 16 minutes after this instant.
        long before = System.currentTimeMillis();
        reminder.actions[1].actionIntent.send();
        // The empty task only uses runAndJoin's waiting step, after the Snooze intent has been
        // sent.
        runAndJoin(() -> { });

        assertEquals("the reminder is dismissed", 0, notifications().size());
        ScheduledAlarm snooze = alarmsFor(SnoozeReceiver.class).get(0);
        assertTrue(snooze.triggerAtTime - before >= 15 * 60000L && snooze.triggerAtTime - before < 16 * 60000L);
        JobInfo snoozeJob = job(2);
        // The job is checked more loosely than the alarm: its minimum latency only has to exceed
        // 14 minutes.
        assertTrue(snoozeJob.getMinLatencyMillis() > 14 * 60000L);

        runAndJoin(() -> alarms().fireAlarm(snooze));
        assertEquals(1, notifications().size());
        assertEquals("a snoozed reminder is not a new slot", fired, prefs.getString("FiredAlarmList", ""));

        clearNotifications();
        SnoozeJobService jobService = Robolectric.buildService(SnoozeJobService.class).create().get();
        // The job runs after the alarm has already shown the snoozed reminder, so it must post
        // nothing, and the reminder appears once overall.
        runAndJoin(() -> jobService.onStartJob(params(snoozeJob)));
        assertEquals(0, notifications().size());
    }
}
