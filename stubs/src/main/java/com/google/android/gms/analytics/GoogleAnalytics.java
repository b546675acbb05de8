// Stands in for Google Play services (Analytics): makes trackers and keeps the last hits they send.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {
    private static final int KEPT_HITS = 200;
    private static GoogleAnalytics instance;
    private static final LinkedList<Map<String, String>> hits = new LinkedList<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** The hits sent so far, oldest first (at most the last 200). */
    public static List<Map<String, String>> getSentHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    static void accept(Map<String, String> hit) {
        synchronized (hits) {
            hits.add(hit);
            if (hits.size() > KEPT_HITS) {
                hits.removeFirst();
            }
        }
    }
}
