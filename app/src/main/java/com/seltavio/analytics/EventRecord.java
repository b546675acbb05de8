/*
 * Plain data holder for one throttled analytics event: its category, action and label, the day its
 * period starts, and the period's length in milliseconds, all written and read back by Gson
 * through reflection when the session map is stored.
 */
package com.seltavio.analytics;

import android.text.format.DateUtils;

public class EventRecord {

    private String category;
    private String action;
    private String label;
    /**
     * Set by GoogleAnalyticsHelper to local midnight of the day the event was last sent.
     */
    private long timestamp;
    /**
     * Holds the suppression period in milliseconds, not the event value sent with the hit.
     */
    private long value;

    public static long ONE_DAY_MILLIS = DateUtils.DAY_IN_MILLIS;

    public EventRecord() {
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
