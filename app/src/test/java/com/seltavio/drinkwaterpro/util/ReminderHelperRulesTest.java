package com.seltavio.drinkwaterpro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltavio.drinkwaterpro.model.RangeSchedule;
import com.seltavio.drinkwaterpro.model.ScheduleManager;
import com.seltavio.drinkwaterpro.model.WeekdayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Map;

/** Which reminder slots the day's schedules let through, and the bounds of a reminder day. */
@RunWith(RobolectricTestRunner.class)
public class ReminderHelperRulesTest extends ReminderTestSupport {

    private static boolean notifies(ScheduleManager days, int hour, int minute, int second) {
        return ReminderHelper.shouldNotify(app(), days, new Date(today(hour, minute, second)));
    }

    @Test
    public void napMealAndDayOffSilenceTheirSlots() throws Exception {
        Preferences prefs = start(9, 0);
        ScheduleManager days = prefs.getTimeSchedules(); // wake range, nap, lunch, dinner
        days.getSchedules().get(1).setEnable(true); // nap 13:00-14:00
        days.getSchedules().get(2).setEnable(true); // lunch 12:00, half an hour either side

        assertFalse(notifies(days, 13, 30, 30));
        assertTrue(notifies(days, 14, 0, 30));
        assertFalse(notifies(days, 11, 45, 0));
        assertTrue(notifies(days, 12, 30, 30));
        assertTrue(notifies(days, 16, 0, 0));

        // A day off covers every slot, but only on its own weekday.
        int today = WeekdayUtils.getWeekdayOfDate(prefs.getCurrentDate());
        RangeSchedule off = new RangeSchedule();
        off.setType(4);
        off.setName("DayOff");
        off.setEnable(true);
        off.setWeekdays(0x7F & ~today);
        days.add(off);
        assertTrue(notifies(days, 16, 0, 0));
        off.setWeekdays(today);
        assertFalse(notifies(days, 16, 0, 0));
    }

    @Test
    public void dayBoundsRunPastMidnightWhenTheEndIsNotAfterTheStart() throws Exception {
        Preferences prefs = start(9, 0);
        ScheduleManager days = prefs.getTimeSchedules();
        RangeSchedule wake = (RangeSchedule) days.getSchedules().get(0);
        long day = 24 * 3600000L;

        wake.setStartHour(22);
        wake.setEndHour(6);
        prefs.setTimeSchedules(days);
        Map<String, Date> bounds = ReminderHelper.getDayBounds(app(), prefs.getCurrentDate());
        assertEquals(today(22, 0, 0), bounds.get("start").getTime());
        assertEquals(today(6, 0, 0) + day, bounds.get("end").getTime());

        // Equal start and end make a whole day.
        wake.setStartHour(15);
        wake.setEndHour(15);
        prefs.setTimeSchedules(days);
        bounds = ReminderHelper.getDayBounds(app(), prefs.getCurrentDate());
        assertEquals(today(15, 0, 0) + day, bounds.get("end").getTime());

        // The same hour with later end minutes stays within the day.
        wake.setEndMinute(45);
        prefs.setTimeSchedules(days);
        bounds = ReminderHelper.getDayBounds(app(), prefs.getCurrentDate());
        assertEquals(today(15, 45, 0), bounds.get("end").getTime());
    }
}
