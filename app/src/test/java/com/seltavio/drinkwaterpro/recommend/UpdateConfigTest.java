/*
 * Robolectric tests of the update and recommend config fetch. The configUrl rule points the config
 * property at a LocalServer that serves a JSON body set per test. runConfigService builds the
 * service from the intent the app started and waits until it stops itself. The first test takes a
 * newer config and follows the offer to its market link; the second keeps an older config out and
 * counts five "later" choices.
 */
package com.seltavio.drinkwaterpro.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.update.UpdateManager;
import com.seltavio.stubs.LocalServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** B14: the app start fetches the update/recommend config, and the main screen then offers the update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateConfigTest {
    /**
     * The update offer, stored and compared as this exact string.
     */
    private static final String OFFER = "{\"package\":\"com.example.none\",\"type\":1,\"update_ver\":200,"
            + "\"url_market\":\"market://details?id=com.seltavio.drinkwaterpro\",\"info\":\"Version 2.0 is out\"}";
    @Rule
    public final Fresh.Property configUrl = new Fresh.Property("drinkwater.config.url");
    private LocalServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Fresh.app();
        server = configUrl.server("/drinkwater/config.json");
    }

    private void runConfigService() throws InterruptedException {
        Intent start = Fresh.startedService(context, AutoCheckUpdateConfigService.class);
        ServiceController<AutoCheckUpdateConfigService> service =
                Robolectric.buildService(AutoCheckUpdateConfigService.class, start).create().startCommand(0, 1);
        // Polls until the shadow reports that the service has stopped itself.
        Fresh.await("config service done", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void startFetchesConfigAndOffersUpdate() throws Exception {
        server.setConfig("{\"version\":3,\"show\":1,\"update_interval\":12,\"update\":" + OFFER + "}");
        runConfigService();
        assertEquals(1, RecommendConfig.getRecommendType(context));
        // update_interval 12 puts the next check about 12 hours ahead; 11 hours, 39,600,000 ms,
        // leaves room for time spent in the test.
        assertTrue(RecommendConfig.getNextUpdateCheckTime(context) > System.currentTimeMillis() + 11 * 3600000L);

        // Starting the main screen shows the offer with its info text; the positive button opens
        // the market link.
        SplashActivity main = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 2.0 is out", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.seltavio.drinkwaterpro", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void olderConfigIsIgnoredAndLaterWaitsFiveStarts() throws Exception {
        RecommendConfig.setVersion(context, 5);
        RecommendConfig.setUpdateInfo(context, OFFER);
        server.setConfig("{\"version\":4,\"show\":1}");
        runConfigService();
        // Version 4 is older than the stored 5, so the recommend type stays 0 and the stored offer
        // is kept.
        assertEquals(0, RecommendConfig.getRecommendType(context));
        assertEquals(OFFER, RecommendConfig.getUpdateConfig(context));

        SplashActivity main = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The next five starts do not ask; the sixth does (as SplashActivity counts them).
        UpdateManager updates = new UpdateManager();
        for (int start = 1; start <= 5; start++) {
            assertFalse(updates.checkForUpdate(main));
            // Each pass checks first, then records one more later choice as a start would; the
            // sixth check asks again.
            updates.countLaterChoice(main);
        }
        assertTrue(updates.checkForUpdate(main));
    }
}
