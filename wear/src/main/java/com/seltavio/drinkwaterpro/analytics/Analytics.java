/*
 * Each send asks the shared GoogleAnalytics instance for a new tracker on the fixed tracking id.
 * Tracker fields such as the screen name are therefore never carried from one call to the next.
 */
package com.seltavio.drinkwaterpro.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends the watch's screen views and events to one tracker.
 */
public class Analytics {
    private static final String TRACKING_ID = "UA-XXXXXXXX-7";

    private static Tracker tracker(Context context) {
        return GoogleAnalytics.getInstance(context).newTracker(TRACKING_ID);
    }

    public static void sendScreenView(Context context, String screenName) {
        Tracker tracker = tracker(context);
        // The name goes on the tracker before the hit is built and sent, because the screen view
        // hit takes its screen from the tracker.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void sendEvent(Context context, String category, String action, String label) {
        tracker(context).send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setLabel(label).build());
    }
}
