/*
 * Robolectric test of the midnight day change, built on ReminderTestSupport's fake clock, alarm
 * and job helpers. It starts at 23:50 with 500 drunk, shows a reminder and rearms the alarms. It
 * then moves the clock to 00:10 and runs the job service with job 1, checking that the day's
 * totals were reset and the reminders rearmed.
 */
package com.seltavio.drinkwaterpro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.seltavio.drinkwaterpro.service.AlarmReceiver;
import com.seltavio.drinkwaterpro.service.SystemBootReceiver;
import com.seltavio.drinkwaterpro.util.AlarmRefresher;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** B5: the day-change job after midnight resets today and arms the new day's reminders. */
@RunWith(RobolectricTestRunner.class)
public class DayRolloverJobTest extends ReminderTestSupport {

    @Test
    public void dayChangeJobResetsTodayAndReschedules() throws Exception {
        Preferences prefs = start(23, 50);
        drink(500);
        runAndJoin(() -> NotificationScheduler.showReminderNotification(app(), false, false, false, false));
        runAndJoin(() -> AlarmRefresher.rescheduleAlarms(app()));
        String day1 = prefs.getCurrentDate();
        assertEquals(500, prefs.getUserWaterAmount(), 0.01);
        assertTrue("past sleep time nothing is armed", alarmsFor(AlarmReceiver.class).isEmpty());
        // The day-change alarm fires at 00:00:30 of the next day: today(0, 0, 30) plus 86,400,000
        // ms.
        assertEquals(today(0, 0, 30) + 24 * 3600000L, alarmsFor(SystemBootReceiver.class).get(0).triggerAtTime);

        clockAt(0, 10);
        ScheduleReminderJobService service = Robolectric.buildService(ScheduleReminderJobService.class).create().get();
        runAndJoin(() -> service.onStartJob(params(job(1))));

        assertNotEquals(day1, prefs.getCurrentDate());
        assertEquals(DateFormatUtil.getTodayString(), prefs.getCurrentDate());
        assertEquals(0, prefs.getUserWaterAmount(), 0.001);
        assertEquals(0, prefs.getCupCount());
        // The list of fired slots is emptied for the new day.
        assertEquals("", prefs.getString("FiredAlarmList", ""));
        // The new day's reminders start at wake-up time, and the next day change is armed.
        assertEquals(12, alarmsFor(AlarmReceiver.class).size());
        // today() now reads the new date; the first reminder fires 30 seconds after the 10:00:00
        // stored as the next alarm time.
        assertEquals(today(10, 0, 30), alarmsFor(AlarmReceiver.class).get(0).triggerAtTime);
        assertEquals(today(10, 0, 0), prefs.getNextAlarmTime().getTime());
        assertEquals(today(0, 0, 30) + 24 * 3600000L, alarmsFor(SystemBootReceiver.class).get(0).triggerAtTime);
    }
}
