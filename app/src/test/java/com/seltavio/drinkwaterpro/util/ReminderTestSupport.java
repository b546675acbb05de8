package com.seltavio.drinkwaterpro.util;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.intake.CupRecordManager;
import com.seltavio.drinkwaterpro.model.DrinkRecord;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the reminder job tests: a wall clock set through the default time zone, a fresh app
 * (Fresh.guideDone) per test, and a join on the scheduler's worker threads.
 */
public abstract class ReminderTestSupport {
    private static final long DAY = 24 * 3600000L;
    private static final TimeZone ORIGINAL = TimeZone.getDefault();
    private static final DateTimeZone ORIGINAL_JODA = DateTimeZone.getDefault();

    /** Fresh app state (first run done) with the local clock reading hour:minute:00. */
    public static Preferences start(int hour, int minute) {
        clockAt(hour, minute);
        return Fresh.guideDone();
    }

    /** Moves the local wall clock (not the instant) so that it reads hour:minute:00 now. */
    public static void clockAt(int hour, int minute) {
        long offset = (hour * 60 + minute) * 60000L - Math.floorMod(System.currentTimeMillis(), DAY);
        if (offset > DAY / 2) offset -= DAY;
        if (offset <= -DAY / 2) offset += DAY;
        setZone(new SimpleTimeZone((int) offset, "Test"), DateTimeZone.forOffsetMillis((int) offset));
    }

    @After
    public void restoreClock() {
        setZone(ORIGINAL, ORIGINAL_JODA);
    }

    private static void setZone(TimeZone tz, DateTimeZone joda) {
        TimeZone.setDefault(tz);
        android.icu.util.TimeZone.setICUDefault(null); // rereads the default above, as on a device
        DateTimeZone.setDefault(joda);
        for (java.text.SimpleDateFormat f : new java.text.SimpleDateFormat[]{DateFormatUtil.timeFormat,
                DateFormatUtil.dateFormat, DateFormatUtil.monthFormat, DateFormatUtil.dateTimeFormat}) {
            f.setTimeZone(tz);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static long today(int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Logs a drink of ml now through the app's own record manager. */
    public static void drink(double ml) {
        DrinkRecord r = new DrinkRecord();
        r.setCapacity(ml);
        r.setUnit("ML");
        r.setImage("cup8");
        r.setDate(Preferences.getInstance(app()).getCurrentDate());
        runAndJoin(() -> new CupRecordManager().addCupRecord(r));
    }

    /** Runs the action, delivers what it posts to the main looper and joins the threads it starts. */
    public static void runAndJoin(Runnable action) {
        action.run();
        for (int round = 0; round < 3; round++) {
            Fresh.settle();
        }
    }

    public static JobInfo job(int id) {
        return ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(id);
    }

    /** The parameters the system hands a job service for this job. */
    public static JobParameters params(JobInfo job) {
        try {
            return JobParameters.class.getConstructor(IBinder.class, String.class, int.class, PersistableBundle.class,
                    Bundle.class, ClipData.class, int.class, boolean.class, boolean.class, boolean.class, Uri[].class,
                    String[].class, Network.class).newInstance(null, null, job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Alarms armed for the receiver, earliest first. */
    public static List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> rs = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                rs.add(a);
            }
        }
        Collections.sort(rs);
        return rs;
    }

    public static void clearNotifications() {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
