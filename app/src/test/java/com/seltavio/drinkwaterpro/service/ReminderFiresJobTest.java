package com.seltavio.drinkwaterpro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.developer.UsageTimes;
import com.seltavio.drinkwaterpro.util.AlarmRefresher;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** B2: a reminder alarm fires and posts the reminder with Drink and Snooze; then its guards. */
@RunWith(RobolectricTestRunner.class)
public class ReminderFiresJobTest extends ReminderTestSupport {

    @Test
    public void firedAlarmPostsReminderWithDrinkAndSnooze() throws Exception {
        Preferences prefs = start(12, 20);
        runAndJoin(() -> AlarmRefresher.rescheduleAlarms(app()));
        ScheduledAlarm first = alarmsFor(AlarmReceiver.class).get(0);
        assertEquals(today(13, 0, 30), first.triggerAtTime);

        runAndJoin(() -> alarms().fireAlarm(first));

        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals(app().getString(R.string.notifytitle), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app().getString(R.string.notifynowater), n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue("sound and vibration are on", (n.defaults & Notification.DEFAULT_VIBRATE) != 0);
        Intent drink = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), drink.getComponent().getClassName());
        assertTrue(drink.getBooleanExtra("drink", false));
        Intent snooze = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals("com.seltavio.drinkwaterpro.snooze", snooze.getAction());
        assertEquals(SnoozeReceiver.class.getName(), snooze.getComponent().getClassName());
        // The watch copy's Drink goes to the service that handles its action.
        NotificationCompat.Action wearDrink = new NotificationCompat.WearableExtender(n).getActions().get(0);
        assertTrue(shadowOf(wearDrink.getActionIntent()).isServiceIntent());
        assertEquals(WearIntentService.class.getName(),
                shadowOf(wearDrink.getActionIntent()).getSavedIntent().getComponent().getClassName());
        // The slot is recorded as fired in the store the jobs read too.
        assertTrue(prefs.getString("FiredAlarmList", "").endsWith("\tAlarm\n"));
        assertTrue(prefs.getReminderMap().get(first.triggerAtTime));
    }

    @Test
    public void staleAlarmsShowNothing() throws Exception {
        Preferences prefs = start(12, 20);
        runAndJoin(() -> AlarmRefresher.rescheduleAlarms(app()));

        // Delivered over an hour from its time (14:00:30 at 12:20): dropped, and the slot is used up.
        ScheduledAlarm early = alarmsFor(AlarmReceiver.class).get(1);
        assertEquals(today(14, 0, 30), early.triggerAtTime);
        runAndJoin(() -> alarms().fireAlarm(early));
        assertEquals(0, notifications().size());
        assertTrue(prefs.getReminderMap().get(early.triggerAtTime));

        // Due ten minutes ago but the clock was changed since then: dropped too.
        UsageTimes.getInstance().recordSystemTimeChange(app());
        Intent beforeChange = new Intent(app(), AlarmReceiver.class)
                .putExtra("alarmRequestCode", 1).putExtra("alarmTime", System.currentTimeMillis() - 600000L);
        runAndJoin(() -> new AlarmReceiver().onReceive(app(), beforeChange));
        assertEquals(0, notifications().size());
    }

    @Test
    public void aheadInMuteModeRemindsSilently() throws Exception {
        Preferences prefs = start(12, 20);
        prefs.setReminderMode(2); // mute reminder while ahead
        prefs.setTodayReminderMode(2);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("NotificationInterval", 30).commit();
        drink(1073); // half the target, well ahead at 12:20; the next slot is half an hour later

        runAndJoin(() -> alarms().fireAlarm(alarmsFor(AlarmReceiver.class).get(0)));

        Notification n = notifications().get(0);
        assertNull(n.sound);
        assertEquals(0, n.defaults);
        assertTrue(prefs.getString("FiredAlarmList", "").endsWith("\tAlarm\n"));
    }
}
