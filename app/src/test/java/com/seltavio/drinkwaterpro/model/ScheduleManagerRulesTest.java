package com.seltavio.drinkwaterpro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Day schedules: overlapping ranges and the weekday bits each schedule keeps. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleManagerRulesTest {
    private static final int SUN = 0x01, MON = 0x02, TUE = 0x04, WED = 0x08, SAT = 0x40;

    private static RangeSchedule range(int type, String name, int days, int startHour, int endHour) {
        RangeSchedule r = new RangeSchedule();
        r.setType(type);
        r.setName(name);
        r.setEnable(true);
        r.setWeekdays(days);
        r.setStartHour(startHour);
        r.setEndHour(endHour);
        return r;
    }

    @Test
    public void overlappingRangeTakesTheSharedDays() {
        ScheduleManager m = new ScheduleManager();
        m.getSchedules().add(ScheduleManager.getDefaultWakeupAndSleep());
        RangeSchedule nap = range(3, "NoonSleep", 0x3E, 13, 14); // Mon-Fri
        m.add(nap);

        m.add(range(3, "NoonSleep", MON | TUE, 12, 15)); // covers the nap on Mon and Tue
        assertEquals(0x38, nap.getWeekdays());
        m.add(range(3, "NoonSleep", WED, 16, 17)); // no overlap: nap keeps Wednesday
        assertEquals(0x38, nap.getWeekdays());
        m.add(range(3, "NoonSleep", SUN, 13, 14)); // same times: merged, not added
        assertEquals(0x39, nap.getWeekdays());
        assertEquals(4, m.getSchedules().size());

        // A range past midnight overlaps one that starts before it ends.
        assertTrue(m.conflictDetector(range(3, "x", SUN, 22, 6), range(3, "x", SUN, 23, 1)));
        assertFalse(m.conflictDetector(range(3, "x", SUN, 22, 6), range(3, "x", SUN, 7, 8)));

        // A range crossing midnight takes the shared days of an early-morning range it covers.
        RangeSchedule early = range(3, "Night", MON | TUE, 1, 3);
        m.add(early);
        m.add(range(3, "Night", MON, 23, 2));
        assertEquals(TUE, early.getWeekdays());
    }

    @Test
    public void weekdaysStayWithOneWakeUpRangeEach() {
        ScheduleManager m = new ScheduleManager();
        RangeSchedule everyDay = ScheduleManager.getDefaultWakeupAndSleep();
        m.add(everyDay);
        RangeSchedule weekend = range(1, everyDay.getName(), SAT | SUN, 8, 20);
        m.add(weekend);
        assertEquals(0x3E, everyDay.getWeekdays());
        assertSame(weekend, m.getStartAndEndOfWeekday(SUN));
        assertSame(everyDay, m.getStartAndEndOfWeekday(MON));

        RangeSchedule saturday = range(1, everyDay.getName(), SAT, 9, 23);
        m.add(saturday);
        assertEquals(SUN, weekend.getWeekdays());
        assertEquals(0x3E, everyDay.getWeekdays());
        assertSame(saturday, m.getStartAndEndOfWeekday(SAT));

        // Deleting a range gives its days back to the first one; the first is never deleted.
        m.deleteSchedule(1);
        assertEquals(0x3F, everyDay.getWeekdays());
        m.deleteSchedule(0);
        assertSame(everyDay, m.getSchedules().get(0));

        // A whole day off turns reminders off on its days only, and only while enabled.
        RangeSchedule off = range(4, "DayOff", SAT, 0, 0);
        m.add(off);
        assertFalse(m.isNotificationEnabledOfWeekday(SAT));
        assertTrue(m.isNotificationEnabledOfWeekday(SUN));
        off.setEnable(false);
        assertTrue(m.isNotificationEnabledOfWeekday(SAT));
        assertFalse(m.getSchedulesOfWeekday(SAT).contains(off));
    }
}
