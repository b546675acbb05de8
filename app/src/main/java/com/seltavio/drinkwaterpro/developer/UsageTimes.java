/*
 * Records wall-clock timestamps of app and device events in a private SharedPreferences file named
 * Analyze and formats them into a text report. One lazily created instance is shared; it holds no
 * fields, so every read and write goes straight to the preferences file through whatever Context
 * the caller passes. Each record method stores System.currentTimeMillis() under its own key with a
 * synchronous commit, and each getter returns 0 for a key never written.
 */
package com.seltavio.drinkwaterpro.developer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class UsageTimes {

    private UsageTimes() {
    }

    /**
     * The nested holder defers creating INSTANCE until the first call, relying on class
     * initialization to create it exactly once.
     */
    public static synchronized UsageTimes getInstance() {
        return UsageTimes.SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static UsageTimes INSTANCE = new UsageTimes();
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("Analyze", Context.MODE_PRIVATE);
    }

    public void recordBootTime(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // commit writes on the calling thread before returning and reports success as a boolean,
        // which is not used here.
        preferences.edit().putLong("system_boot_time", System.currentTimeMillis()).commit();
    }

    public Long getBootTime(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // getLong returns a primitive that is boxed into Long, so callers never receive null.
        return preferences.getLong("system_boot_time", 0);
    }

    public void recordShutdownTime(Context context) {
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putLong("system_shutdown_time", System.currentTimeMillis()).commit();
    }

    public Long getShutdownTime(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getLong("system_shutdown_time", 0);
    }

    /**
     * No method in this class writes this key or reminder_on_time; both read 0 until something
     * stores them in the Analyze file.
     */
    public Long getReminderOffTime(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getLong("reminder_off_time", 0);
    }

    public Long getReminderOnTime(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getLong("reminder_on_time", 0);
    }

    /**
     * Order matters: the previous change_date_time is copied into last_change_date_time before
     * being overwritten, so after changes at T1 then T2 the stored pair is (T2, T1); on the very
     * first call the last value becomes 0.
     */
    public void recordDateChange(Context context) {
        Long dateTime = getChangeDateTime(context);
        saveLastChangeDate(context, dateTime);

        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putLong("change_date_time", System.currentTimeMillis()).commit();
    }

    public Long getChangeDateTime(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getLong("change_date_time", 0);
    }

    private void saveLastChangeDate(Context context, long dateTime) {
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putLong("last_change_date_time", dateTime).commit();
    }

    public Long getLastChangeDateTime(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getLong("last_change_date_time", 0);
    }

    public void recordStartUse(Context context) {
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putLong("start_use_time", System.currentTimeMillis()).commit();
    }

    public Long getStartUseTime(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getLong("start_use_time", 0);
    }

    public void recordSystemTimeChange(Context context) {
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putLong("system_time_change_time", System.currentTimeMillis()).commit();
    }

    public Long getSystemTimeChangeTime(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getLong("system_time_change_time", 0);
    }

    /**
     * One Calendar is reused for all eight values by resetting its millis each time; each is
     * printed with Date.toString in the default time zone, so an unrecorded value prints as the
     * epoch start, not as a blank.
     */
    public String buildTimeReport(Context context) {
        StringBuilder builder = new StringBuilder();
        Calendar calendar = Calendar.getInstance();

        Long bootTime = getBootTime(context);
        calendar.setTimeInMillis(bootTime);
        String bootTimeString = calendar.getTime().toString();

        Long shutDownTime = getShutdownTime(context);
        calendar.setTimeInMillis(shutDownTime);
        String shutdownString = calendar.getTime().toString();

        Long reminderOffTime = getReminderOffTime(context);
        calendar.setTimeInMillis(reminderOffTime);
        String reminderOffString = calendar.getTime().toString();

        Long reminderOnTime = getReminderOnTime(context);
        calendar.setTimeInMillis(reminderOnTime);
        String reminderOnString = calendar.getTime().toString();

        Long changeDateTime = getChangeDateTime(context);
        calendar.setTimeInMillis(changeDateTime);
        String changeDateString = calendar.getTime().toString();

        Long lastChangeDateTime = getLastChangeDateTime(context);
        calendar.setTimeInMillis(lastChangeDateTime);
        String lastChangeDateString = calendar.getTime().toString();

        Long startUseTime = getStartUseTime(context);
        calendar.setTimeInMillis(startUseTime);
        String startUseString = calendar.getTime().toString();

        Long changeTime = getSystemTimeChangeTime(context);
        calendar.setTimeInMillis(changeTime);
        String changeTimeString = calendar.getTime().toString();

        // Labels and order are fixed, and DebugReport embeds this text as-is between its header
        // time and the alarm times.
        builder.append("System boot time:").append(bootTimeString).append("\n");
        builder.append("System shutdown time:").append(shutdownString).append("\n");
        builder.append("Reminder Off:").append(reminderOffString).append("\n");
        builder.append("Reminder On:").append(reminderOnString).append("\n");
        builder.append("User change date:").append(changeDateString).append("\n");
        builder.append("Last User change date:").append(lastChangeDateString).append("\n");
        builder.append("First Use:").append(startUseString).append("\n");
        builder.append("System time change:").append(changeTimeString).append("\n");

        return builder.toString();
    }
}
