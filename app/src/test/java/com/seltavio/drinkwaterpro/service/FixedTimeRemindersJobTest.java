package com.seltavio.drinkwaterpro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;

import com.seltavio.drinkwaterpro.jobs.FixedReminderJobService;
import com.seltavio.drinkwaterpro.util.AlarmRefresher;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

/** B3: fixed-time reminders are armed on the hour and the first of alarm or job shows one. */
@RunWith(RobolectricTestRunner.class)
public class FixedTimeRemindersJobTest extends ReminderTestSupport {

    @Test
    public void fixedTimesArmedAndFiredOnce() throws Exception {
        Preferences prefs = start(12, 20);
        prefs.setBoolean("SmartReminder", false);
        runAndJoin(() -> AlarmRefresher.rescheduleAlarms(app()));

        // Defaults come from 10:00-21:00 every hour; the ones still ahead are 13:00 ... 21:00.
        List<ScheduledAlarm> fixed = alarmsFor(FixedTimeReceiver.class);
        assertEquals(9, fixed.size());
        assertEquals(today(13, 0, 0), fixed.get(0).triggerAtTime);
        assertEquals(today(21, 0, 0), fixed.get(8).triggerAtTime);
        assertTrue(alarmsFor(AlarmReceiver.class).isEmpty());
        JobInfo firstJob = job(500);
        assertEquals(today(13, 0, 0), firstJob.getExtras().getLong("alarmTime"));

        runAndJoin(() -> alarms().fireAlarm(fixed.get(0)));
        assertEquals(1, notifications().size());
        assertTrue(prefs.getString("FiredAlarmList", "").endsWith("\tAlarm\n"));

        // The job for the same time finds the slot fired and stays silent.
        clearNotifications();
        FixedReminderJobService jobService = Robolectric.buildService(FixedReminderJobService.class).create().get();
        runAndJoin(() -> jobService.onStartJob(params(firstJob)));
        assertEquals(0, notifications().size());
    }
}
