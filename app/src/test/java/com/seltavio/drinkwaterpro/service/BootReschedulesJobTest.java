package com.seltavio.drinkwaterpro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.seltavio.drinkwaterpro.developer.UsageTimes;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** B6: after a boot the missed reminder is shown and the rest of the day is rescheduled. */
@RunWith(RobolectricTestRunner.class)
public class BootReschedulesJobTest extends ReminderTestSupport {

    @Test
    public void bootShowsMissedReminderAndReschedules() throws Exception {
        Preferences prefs = start(13, 5);
        // A reminder armed for the next second is still pending when the phone comes back up.
        long due = System.currentTimeMillis() / 1000 * 1000 + 1000;
        NotificationScheduler.scheduleAlarms(app(), Collections.singletonList(due));
        while (System.currentTimeMillis() < due + 1000) Thread.sleep(50);

        runAndJoin(() -> app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));

        assertEquals(1, notifications().size());
        assertTrue(prefs.getString("FiredAlarmList", "").endsWith("\tMissed\n"));
        assertTrue(UsageTimes.getInstance().getBootTime(app()) > 0);
        assertEquals(today(14, 0, 30), alarmsFor(AlarmReceiver.class).get(0).triggerAtTime);
        assertEquals(today(14, 0, 0), prefs.getNextAlarmTime().getTime());
    }
}
