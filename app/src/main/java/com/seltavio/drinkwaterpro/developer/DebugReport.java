/*
 * Assembles a plain-text diagnostic report in a fixed order: the current local time, the timestamp
 * summary from UsageTimes, two stored alarm-related timestamps, the current and default settings
 * serialized to JSON, and the tracker log text. Sections after the timestamp blocks are separated
 * by blank lines. Nothing is cached, so each call reads fresh values.
 */
package com.seltavio.drinkwaterpro.developer;

import android.content.Context;

import com.seltavio.common.JsonHelper;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.util.Preferences;

import java.util.Calendar;

public class DebugReport {

    public static String buildDebugReport(Context context) {
        StringBuilder builder = new StringBuilder();

        Preferences preferences = Preferences.getInstance(context);
        TrackerLog log = TrackerLog.getInstance(context);

        Calendar calendar = Calendar.getInstance();
        builder.append(calendar.getTime().toString()).append("\n\n");

        builder.append(UsageTimes.getInstance().buildTimeReport(context));
        builder.append(buildAlarmTimes(context));

        builder.append("\n\n").append(JsonHelper.toJson(preferences.getAllSettings()));
        builder.append("\n\n").append(JsonHelper.toJson(preferences.getAllDefaultSettings()));

        builder.append("\n\n").append(log.readLog());

        return builder.toString();
    }

    private static String buildAlarmTimes(Context context) {
        StringBuilder builder = new StringBuilder();
        Preferences preferences = Preferences.getInstance(context);
        Calendar calendar = Calendar.getInstance();

        // A key that was never stored reads as 0L, which formats as the epoch start in the
        // device's default time zone instead of being left out.
        Long ast = preferences.getLong("AST", 0L);
        calendar.setTimeInMillis(ast);
        builder.append("Alarm schedule time:").append(calendar.getTime().toString()).append("\n");
        Long ncst = preferences.getLong("NCST", 0L);
        calendar.setTimeInMillis(ncst);
        builder.append("Network change time:").append(calendar.getTime().toString()).append("\n");

        return builder.toString();
    }

}
