package com.seltavio.drinkwaterpro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.seltavio.drinkwaterpro.model.RangeSchedule;
import com.seltavio.drinkwaterpro.model.ScheduleManager;
import com.seltavio.drinkwaterpro.service.AlarmReceiver;
import com.seltavio.drinkwaterpro.service.SystemBootReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** B1: AlarmRefresher arms smart reminders (alarms plus jobs 100+i); then the rules that pick them. */
@RunWith(RobolectricTestRunner.class)
public class SmartRemindersJobTest extends ReminderTestSupport {

    private static List<Long> armed() {
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm a : alarmsFor(AlarmReceiver.class)) times.add(a.triggerAtTime);
        return times;
    }

    private static void setDay(Preferences prefs, int startHour, int endHour) {
        ScheduleManager days = prefs.getTimeSchedules();
        RangeSchedule wake = (RangeSchedule) days.getSchedules().get(0);
        wake.setStartHour(startHour);
        wake.setEndHour(endHour);
        prefs.setTimeSchedules(days);
    }

    @Test
    public void rescheduleArmsHourlyRemindersFromNowToSleepTime() throws Exception {
        Preferences prefs = start(12, 20);

        runAndJoin(() -> AlarmRefresher.rescheduleAlarms(app()));

        // Default day 10:00-21:00 every 60 min: 13:00:30 ... 20:00:30, then a closing 20:59.
        List<Long> expected = new ArrayList<>();
        for (int h = 13; h <= 20; h++) expected.add(today(h, 0, 30));
        expected.add(today(20, 59, 0));
        assertEquals(expected, armed());
        for (ScheduledAlarm a : alarmsFor(AlarmReceiver.class)) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            assertEquals(a.triggerAtTime, i.getLongExtra("alarmTime", 0));
            assertEquals(a.triggerAtTime, job(100 + i.getIntExtra("alarmRequestCode", 0)).getExtras().getLong("alarmTime"));
        }
        assertEquals(today(13, 0, 0), prefs.getNextAlarmTime().getTime());
        // The day change alarm and its job wait for 00:00:30 tomorrow.
        assertEquals(today(0, 0, 30) + 24 * 3600000L, alarmsFor(SystemBootReceiver.class).get(0).triggerAtTime);
        assertNotNull(job(1));
    }

    @Test
    public void windowCrossingMidnightKeepsYesterdayUntilItsEnd() throws Exception {
        Preferences prefs = start(0, 40);
        setDay(prefs, 22, 2);

        runAndJoin(() -> AlarmRefresher.rescheduleAlarms(app()));

        // 00:40 belongs to yesterday's 22:00-02:00 day: its last slots, then the switch at 02:00.
        assertEquals(DateFormatUtil.getYesterdayString(), prefs.getCurrentDate());
        assertEquals(Arrays.asList(today(1, 0, 30), today(1, 59, 0)), armed());
        assertEquals(today(2, 0, 0), alarmsFor(SystemBootReceiver.class).get(0).triggerAtTime);

        // With a day that ends before midnight the same moment is already today.
        setDay(prefs, 10, 21);
        runAndJoin(() -> AlarmRefresher.rescheduleAlarms(app()));
        assertEquals(DateFormatUtil.getTodayString(), prefs.getCurrentDate());
        assertEquals(today(10, 0, 30), armed().get(0).longValue());
    }

    @Test
    public void drinkAtMidnightIsTheLastOneOfADayCrossingMidnight() throws Exception {
        Preferences prefs = start(0, 0);
        setDay(prefs, 8, 2);
        runAndJoin(() -> AlarmRefresher.rescheduleAlarms(app()));

        // A drink at 00:00 in an 08:00-02:00 day puts the next reminder an interval later.
        drink(250);
        assertEquals(Arrays.asList(today(1, 0, 30), today(1, 59, 0)), armed());
    }

    @Test
    public void reachingTheTargetCancelsTheRestOfTheDay() throws Exception {
        Preferences prefs = start(12, 20);
        runAndJoin(() -> AlarmRefresher.rescheduleAlarms(app()));
        assertEquals(9, armed().size());

        drink(2200); // over the default 2145 ml

        assertTrue(armed().isEmpty());
        assertNull(prefs.getNextAlarmTime());
        assertEquals("", prefs.getString("ReminderList", "x"));
    }

    @Test
    public void aheadOfScheduleSkipsSlotsUntilBehindAgain() throws Exception {
        Preferences prefs = start(12, 20);
        prefs.setReminderMode(1); // no reminder while ahead, as the reminder dialog stores it
        prefs.setTodayReminderMode(1);

        drink(1073); // half the day's target by 12:20

        // Slots follow the drink hourly; the first one more than 12.5% behind the day's progress
        // (10:00-21:00) is 17:20:30, so the earlier ones are dropped.
        assertEquals(Arrays.asList(today(17, 20, 30), today(18, 20, 30), today(19, 20, 30),
                today(20, 20, 30)), armed());
        assertEquals(today(17, 20, 0), prefs.getNextAlarmTime().getTime());
    }
}
