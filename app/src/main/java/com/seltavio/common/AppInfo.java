package com.seltavio.common;

import java.util.LinkedList;

/**
 * Footprints: the last steps the app went through, kept in memory. They go into the tracker info
 * of error reports and are listed in the developer console.
 */
public class AppInfo {

    private static final int MAX_FOOTPRINTS = 50;

    private static final LinkedList<String> footprints = new LinkedList<String>();
    private static String tag = "";

    public static synchronized void log(String step) {
        footprints.add(step);
        if (footprints.size() > MAX_FOOTPRINTS) {
            footprints.removeFirst();
        }
    }

    public static void logEvent(String event) {
        log(event);
    }

    public static void record(String event) {
        log(event);
    }

    public static void recordEvent(String event) {
        log(event);
    }

    public static void trace(String event) {
        log(event);
    }

    /**
     * Marks the session, e.g. "FTB" for a first boot through the guide.
     */
    public static synchronized void setTag(String value) {
        tag = value;
    }

    public static synchronized String getFootprints() {
        StringBuilder sb = new StringBuilder();
        for (String step : footprints) {
            if (sb.length() > 0) {
                sb.append(">");
            }
            sb.append(step);
        }
        return sb.toString();
    }

    public static synchronized String getTrackerInfo() {
        return "[" + tag + "]" + getFootprints();
    }
}
