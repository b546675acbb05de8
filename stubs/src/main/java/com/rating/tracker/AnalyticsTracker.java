// Stand-in for com.rating.tracker's AnalyticsTracker (rating prompt): plain stand-in that keeps the activity
// and listener it is started with and shows no prompt, so no choice is reported.
package com.rating.tracker;

import android.app.Activity;

import com.rating.tracker.callback.AnalyticsListener;

public class AnalyticsTracker {
    private final String trackingId;
    private Activity activity;
    private AnalyticsListener listener;

    public AnalyticsTracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void start(Activity activity, AnalyticsListener listener) {
        this.activity = activity;
        this.listener = listener;
    }
}
