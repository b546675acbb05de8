/*
 * Robolectric tests that read the hits recorded by GoogleAnalytics.getSentHits. Opening the home
 * screen must send a Home screen view to three trackers. Two taps on the edit-cup button must send
 * EditCup once. A once-a-day event must stay single even when the in-memory session cache is
 * cleared between sends. setUp marks the newest hit so that hits() sees only this test's.
 */
package com.seltavio.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** B17: screens and events reach the analytics trackers; once-a-day events go once a day. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsHitsTest {
    private Map<String, String> lastBefore;

    @Before
    public void setUp() throws Exception {
        Fresh.app();
        // Emptying the session cache keeps once-a-day sends from earlier tests from suppressing
        // this test's.
        Fresh.clear(GoogleAnalyticsHelper.class, "sessionCache");
        List<Map<String, String>> sent = GoogleAnalytics.getSentHits();
        // The map itself is kept so it can be found again by identity; null when nothing was sent
        // yet.
        lastBefore = sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /** "tid type screen-or-action" of each hit sent since the test began (the stand-in keeps the last 200). */
    private List<String> hits() {
        List<String> result = new ArrayList<>();
        List<Map<String, String>> all = GoogleAnalytics.getSentHits();
        int start = 0;
        for (int i = all.size() - 1; i >= 0; i--) {
            // Compared with ==, so an equal-looking hit from this test cannot act as the marker.
            // If the marker is no longer kept, start stays 0 and every kept hit counts.
            if (all.get(i) == lastBefore) {
                start = i + 1;
                break;
            }
        }
        for (Map<String, String> h : all.subList(start, all.size())) {
            // Event hits are described by their action, all others by their screen name.
            result.add(h.get("&tid") + " " + h.get("&t") + " " + (h.containsKey("&ea") ? h.get("&ea") : h.get("&cd")));
        }
        return result;
    }

    @Test
    public void homeScreenAndOnceADayEditCupEvent() throws Exception {
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs posted main-thread work so that hits sent after setup are recorded.
        ShadowLooper.idleMainLooper();
        List<String> hits = hits();
        assertTrue(hits.toString(), hits.contains("UA-XXXXXXXX-7 screenview Home(DrinkWater)")
                && hits.contains("UA-XXXXXXXX-18 screenview Home(DrinkWater)")
                && hits.contains("UA-XXXXXXXX-12 screenview Home(DrinkWater)"));

        home.findViewById(R.id.edit_cup).performClick();
        home.findViewById(R.id.edit_cup).performClick();
        assertEquals(1, Collections.frequency(hits(), "UA-XXXXXXXX-19 event EditCup"));
    }

    @Test
    public void onceADayHoldsAcrossRestarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GoogleAnalyticsHelper.sendEventOncePerDay(context, "Event", "AddCup", "First", EventRecord.ONE_DAY_MILLIS, 0L);
        Fresh.clear(GoogleAnalyticsHelper.class, "sessionCache"); // a new process reads what was stored
        GoogleAnalyticsHelper.sendEventOncePerDay(context, "Event", "AddCup", "First", EventRecord.ONE_DAY_MILLIS, 0L);
        assertEquals(1, Collections.frequency(hits(), "UA-XXXXXXXX-19 event AddCup"));
    }
}
