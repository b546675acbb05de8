package com.seltavio.drinkwaterpro.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.WearSync;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Phone side of the watch link (W2-W5). The watch app is another module and another Robolectric run,
 * so WatchPeer plays the watch node: a listener of another package on the same link folder that
 * connects, sends and receives only through the Wearable stand-in. What it receives is what the
 * watch's WaterListenerService gets; the watch module's WearLinkTest feeds those items to the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class WearLinkTest {
    private static final Map<String, DataMap> items = new HashMap<>();
    private static final List<String> messages = new ArrayList<>();
    @Rule
    public final Fresh.Property linkDir = new Fresh.Property("wearable.dir");
    private Application app;
    private Context watch;

    public static class WatchPeer extends WearableListenerService {
        @Override
        public void onDataChanged(DataEventBuffer events) {
            for (DataEvent e : events) {
                items.put(e.getDataItem().getUri().getPath(), DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
            }
        }

        @Override
        public void onMessageReceived(MessageEvent event) {
            messages.add(event.getPath());
        }
    }

    @Before
    public void setUp() throws Exception {
        Fresh.reset();
        linkDir.folder();
        items.clear();
        messages.clear();
        app = RuntimeEnvironment.getApplication();
        final ComponentName peer = new ComponentName("com.seltavio.drinkwaterpro.watch", WatchPeer.class.getName());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(peer);
        pm.addIntentFilterForService(peer, new IntentFilter(WearableListenerService.BIND_LISTENER_INTENT_ACTION));
        watch = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return peer.getPackageName();
            }
        };
    }

    private GoogleApiClient watchConnects() {
        GoogleApiClient client = new GoogleApiClient.Builder(watch).addApi(Wearable.API).build();
        client.connect();
        Intent delivery = nextStarted(WatchPeer.class, null);
        if (delivery != null) {
            Robolectric.buildService(WatchPeer.class, delivery).create().startCommand(0, 1);
        }
        return client;
    }

    /** Skips the other started services; null when none of the class (and action) was started. */
    private Intent nextStarted(Class<?> cls, String action) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())
                    && (action == null || action.equals(i.getAction()))) {
                return i;
            }
        }
        return null;
    }

    private void runWearIntentService(Intent intent) {
        assertNotNull(intent);
        Robolectric.buildService(WearIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    /** The phone's listener service connects (as the system starts it) and takes what waits for it. */
    private void phoneListenerStarts() {
        Robolectric.buildService(WearListenerService.class).create();
        ShadowLooper.idleMainLooper();
    }

    private void watchSends(String path, byte[] data) {
        GoogleApiClient client = watchConnects();
        String phone = Wearable.NodeApi.getConnectedNodes(client).await().getNodes().get(0).getId();
        assertTrue(Wearable.MessageApi.sendMessage(client, phone, path, data).await().getStatus().isSuccess());
    }

    private float todayTotal() {
        return WaterDBManager.getInstance().getDailyTotal(app, Preferences.getInstance(app).getCurrentDate());
    }

    // W2: a full sync puts progress, cups, next reminder and language for the watch.
    @Test
    public void syncAllPushesStateToWatch() throws Exception {
        Preferences prefs = Preferences.getInstance(app);
        prefs.setNextAlarmTime(new Date(124, 4, 1, 14, 30));
        prefs.setLanguage(3);
        watchConnects();
        WearSync.syncAll(app);
        runWearIntentService(nextStarted(WearIntentService.class, null));
        watchConnects();

        DataMap progress = items.get("/wear/drink/sync/progress");
        assertEquals(prefs.getUserWaterUnit(), progress.getString("waterUnit"));
        assertEquals(0f, progress.getFloat("consumed"), 0f);
        assertTrue(progress.getDouble("target") > 0);
        assertEquals("2024-05-01 14:30", items.get("/wear/drink/sync/next_alarm_time").getString("NextAlarmTime"));
        assertEquals(3, items.get("/wear/drink/sync/language").getInt("Language"));
        // The watch reads the cups as Base64 of a JSON array with id, capacity, unit and image.
        JSONArray cups = new JSONArray(new String(Base64.decode(items.get("/wear/drink/sync/cups").getString("cups"), Base64.DEFAULT)));
        assertEquals(8, cups.length());
        assertTrue(cups.getJSONObject(0).has("capacity"));
        assertTrue(cups.getJSONObject(0).has("image"));
    }

    // W2, language: LanguageSettingActivity's sync reaches the watch on its own path.
    @Test
    public void languageChangeReachesWatch() {
        Preferences.getInstance(app).setLanguage(12);
        watchConnects();
        WearSync.syncLanguage(app);
        runWearIntentService(nextStarted(WearIntentService.class, null));
        watchConnects();
        assertEquals(12, items.get("/wear/drink/sync/language").getInt("Language"));
        assertEquals(1, items.size());
    }

    // W3: the watch's add request stores the drink on the phone, which then pushes the new progress.
    @Test
    public void watchCupIsStoredOnPhone() {
        phoneListenerStarts();
        watchSends("/handheld/cup/add", ByteBuffer.allocate(4).putInt(3).array());
        phoneListenerStarts();

        assertEquals(600f, todayTotal(), 0f);
        assertEquals("3", Preferences.getInstance(app).getCupId());
        runWearIntentService(nextStarted(WearIntentService.class, "com.seltavio.drinkwaterpro.action.sync.drink_progress"));
        watchConnects();
        assertEquals(600f, items.get("/wear/drink/sync/progress").getFloat("consumed"), 0f);
    }

    // W4: the watch's full-sync request makes the phone push everything.
    @Test
    public void watchSyncRequestPushesAll() {
        phoneListenerStarts();
        watchSends("/handheld/sync/all", new byte[0]);
        // Drop the full sync the first start queued.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        phoneListenerStarts();
        // One full sync for the listener connecting, one for the request.
        Intent first = nextStarted(WearIntentService.class, "com.seltavio.drinkwaterpro.action.sync.all");
        assertNotNull(nextStarted(WearIntentService.class, "com.seltavio.drinkwaterpro.action.sync.all"));
        runWearIntentService(first);
        watchConnects();
        assertEquals(4, items.size());
    }

    // W5: "Drink" on the watch copy of a reminder clears it and opens the cup list on the watch.
    @Test
    public void drinkActionOpensCupsOnWatch() throws Exception {
        watchConnects();
        NotificationScheduler.showReminderNotification(app, false, false, false, false);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(nm).getNotification(1);
        NotificationCompat.Action drink = new NotificationCompat.WearableExtender(reminder).getActions().get(0);
        drink.getActionIntent().send();
        runWearIntentService(nextStarted(WearIntentService.class, "com.seltavio.drinkwaterpro.notification.action.drink"));

        assertNull(shadowOf(nm).getNotification(1));
        watchConnects();
        assertNotNull(items.get("/wear/drink/sync/cups"));
        assertEquals("/wear/drink/add", messages.get(0));
    }

    // Nothing is sent while no watch has connected, and nothing waits for it afterwards.
    @Test
    public void noWatchNoSync() {
        WearSync.syncAll(app);
        runWearIntentService(nextStarted(WearIntentService.class, null));
        watchConnects();
        assertTrue(items.isEmpty());
    }

    // Add requests: id 0 logs the selected cup; an unknown id or a short payload logs nothing.
    @Test
    public void addRequestBranches() {
        phoneListenerStarts();
        watchSends("/handheld/cup/add", ByteBuffer.allocate(4).putInt(99).array());
        phoneListenerStarts();
        watchSends("/handheld/cup/add", new byte[]{0, 1});
        phoneListenerStarts();
        assertEquals(0f, todayTotal(), 0f);

        Preferences.getInstance(app).setCupId("8");
        watchSends("/handheld/cup/add", ByteBuffer.allocate(4).putInt(0).array());
        phoneListenerStarts();
        assertEquals(150f, todayTotal(), 0f);
    }
}
