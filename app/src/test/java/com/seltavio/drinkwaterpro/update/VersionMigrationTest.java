/*
 * Seeds what an older install left behind (a stored version code of 120, a schedule and a Dropbox
 * credential entry), then raises the package's version code to 130 and runs the application's
 * onCreate twice. The first run must start UpdateIntentService exactly once and leave the migrated
 * values. The second run, with the stored version now 130, must start nothing.
 */
package com.seltavio.drinkwaterpro.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.WaterApplication;
import com.seltavio.drinkwaterpro.i.a.DropboxSettings;
import com.seltavio.drinkwaterpro.model.RangeSchedule;
import com.seltavio.drinkwaterpro.model.ScheduleManager;
import com.seltavio.drinkwaterpro.service.UpdateIntentService;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B15: starting an upgraded app migrates the old version's data once. */
@RunWith(RobolectricTestRunner.class)
public class VersionMigrationTest {

    @Test
    public void upgradeFromVersion120MigratesOnce() throws Exception {
        Context context = Fresh.app();
        Preferences prefs = Preferences.getInstance(context);
        // What version 120 left behind: its version code, an 08:00~10 "pm" range, a Dropbox login.
        prefs.setInt("CurrentVersion", 120);
        ScheduleManager schedules = new ScheduleManager();
        RangeSchedule day = ScheduleManager.getDefaultWakeupAndSleep();
        day.setStartHour(8);
        day.setEndHour(10);
        schedules.add(day);
        prefs.setTimeSchedules(schedules);
        context.getSharedPreferences("dropbox-credentials", 0).edit()
                .putString("accounts", "[{\"userToken\":\"|oa2|old-token\"}]").commit();
        // Robolectric's mutable package info makes the installed version 130, newer than the
        // stored 120, so onCreate sees an upgrade.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 130;

        Fresh.runStarted(context, null); // what this test's own start-up asked for
        ((WaterApplication) context).onCreate();
        assertEquals(1, Fresh.runStarted(context, UpdateIntentService.class));

        // The stored end hour 10 reads back as 22, the token comes back without its |oa2| prefix,
        // and the stored version becomes 130.
        assertEquals(22, ((RangeSchedule) prefs.getTimeSchedules().getSchedules().get(0)).getEndHour());
        assertEquals("old-token", DropboxSettings.getInstance().getAccessToken(context));
        assertEquals(130, prefs.getCurrentVersion());
        ((WaterApplication) context).onCreate();
        assertEquals(0, Fresh.runStarted(context, UpdateIntentService.class));
    }
}
