// Stands in for Google Play services (Analytics): sends hits for one tracking id.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> params = new HashMap<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    /** Kept on each hit as "&sf"; the stand-in keeps every hit rather than sampling. */
    public void setSampleRate(double sampleRate) {
        params.put("&sf", Double.toString(sampleRate));
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        GoogleAnalytics.accept(sent);
    }
}
