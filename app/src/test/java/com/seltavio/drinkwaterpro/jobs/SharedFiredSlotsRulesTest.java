/*
 * Robolectric test that one reminder slot fires once when it is armed both as an alarm and as job
 * 101. After rescheduling at 12:20, the job's alarmTime extra matches the first alarm's trigger.
 * The alarm fires first and shows one notification; the job then runs with notifications and
 * broadcasts cleared.
 */
package com.seltavio.drinkwaterpro.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.content.Intent;

import com.seltavio.drinkwaterpro.service.AlarmReceiver;
import com.seltavio.drinkwaterpro.util.AlarmRefresher;
import com.seltavio.drinkwaterpro.util.ReminderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** A slot armed both as alarm and as job is shown once, whichever path comes first. */
@RunWith(RobolectricTestRunner.class)
public class SharedFiredSlotsRulesTest extends ReminderTestSupport {

    @Test
    public void duplicateFireOfOneSlotShowsOnce() throws Exception {
        start(12, 20);
        runAndJoin(() -> AlarmRefresher.rescheduleAlarms(app()));
        ScheduledAlarm alarm = alarmsFor(AlarmReceiver.class).get(0);
        JobInfo job = job(101);
        assertEquals(alarm.triggerAtTime, job.getExtras().getLong("alarmTime"));

        runAndJoin(() -> alarms().fireAlarm(alarm));
        assertEquals(1, notifications().size());

        clearNotifications();
        // Clearing both leaves only what the job run produces to check.
        shadowOf(app()).clearBroadcastIntents();
        ReminderJobService service = Robolectric.buildService(ReminderJobService.class).create().get();
        runAndJoin(() -> service.onStartJob(params(job)));

        assertEquals(0, notifications().size());
        // Stopped by the fired-slot store, not by the later "too frequent" guard (which reschedules).
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            // A null component on each recorded broadcast means none was sent to an app class.
            assertEquals(null, sent.getComponent());
        }
    }
}
