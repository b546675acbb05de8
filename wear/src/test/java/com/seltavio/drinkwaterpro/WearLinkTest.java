/*
 * Checks the watch end of the phone link: stored values on the home screen, data the phone puts,
 * cup taps and full-sync requests sent back as messages, and failure confirmations. Each test gets
 * a fresh temporary link folder and an empty message list. The order of steps matters: the phone
 * client connects and puts items, then a fresh WaterListenerService start takes them in. Messages
 * from the watch are sent by running WearIntentService. The phone connects again to start
 * PhonePeer, which adds them to the shared static list.
 */
package com.seltavio.drinkwaterpro;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WearableListView;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.seltavio.drinkwaterpro.data.PrefsHelper;
import com.seltavio.drinkwaterpro.services.WaterListenerService;
import com.seltavio.drinkwaterpro.services.WearIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Watch side of the phone link (W1-W5). The phone app is another module and another Robolectric run,
 * so PhonePeer plays the phone node: a listener of another package on the same link folder that
 * connects, puts, sends and receives only through the Wearable stand-in. It puts the items the way
 * the phone's service.WearIntentService does (checked by the phone module's WearLinkTest).
 */
@RunWith(RobolectricTestRunner.class)
public class WearLinkTest {
    /**
     * Static because PhonePeer instances are built by Robolectric rather than the test. Each
     * instance adds to this one list, which setUp clears so messages do not carry over between
     * tests.
     */
    private static final List<MessageEvent> messages = new ArrayList<>();
    private Application app;
    private Context phone;

    /**
     * Public and static so Robolectric.buildService can create it without an enclosing test
     * instance.
     */
    public static class PhonePeer extends WearableListenerService {
        @Override
        public void onMessageReceived(MessageEvent event) {
            messages.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Points the link folder at a new temporary directory so items and messages from earlier
        // tests never arrive.
        System.setProperty("wearable.dir", Files.createTempDirectory("wearlink").toString());
        messages.clear();
        app = RuntimeEnvironment.getApplication();
        final ComponentName peer = new ComponentName("com.seltavio.drinkwaterpro.phone", PhonePeer.class.getName());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registers PhonePeer under the phone's package with the bind-listener filter, so it
        // resolves as a listener of another package.
        pm.addServiceIfNotPresent(peer);
        pm.addIntentFilterForService(peer, new IntentFilter(WearableListenerService.BIND_LISTENER_INTENT_ACTION));
        // Only getPackageName is overridden, so a client built from this context identifies as the
        // phone while using the app's resources and shadows.
        phone = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return peer.getPackageName();
            }
        };
    }

    /**
     * Connects a phone client. If connecting queued a start of PhonePeer, that start is run here,
     * which moves waiting messages into the list. Tests call it again after the watch sends,
     * purely to collect messages.
     */
    private GoogleApiClient phoneConnects() {
        GoogleApiClient client = new GoogleApiClient.Builder(phone).addApi(Wearable.API).build();
        client.connect();
        Intent delivery = nextStarted(PhonePeer.class);
        if (delivery != null) {
            Robolectric.buildService(PhonePeer.class, delivery).create().startCommand(0, 1);
        }
        return client;
    }

    private Intent nextStarted(Class<?> cls) {
        // getNextStartedService removes each intent it returns, so started services for other
        // classes are discarded, not put back. It returns null once the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** The watch's listener service connects (as the system starts it) and takes what waits for it. */
    private void watchListenerStarts() {
        // Each call creates a new service instance; tests call it again after the phone puts, to
        // take the new items in.
        Robolectric.buildService(WaterListenerService.class).create();
        ShadowLooper.idleMainLooper();
    }

    private void runWearIntentService(Intent intent) {
        assertNotNull(intent);
        WearIntentService service = Robolectric.buildService(WearIntentService.class, intent).create().get();
        // onHandleIntent is called directly through reflection, so it runs on the test thread.
        // Idling afterwards runs anything it posted, such as confirmations.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        ShadowLooper.idleMainLooper();
    }

    /** Puts the phone's progress item as its WearIntentService.putDrinkProgress does. */
    private PutDataMapRequest progress(float progress, double target, float consumed, String unit) {
        // The path and keys must match what the watch listener reads; progress is a 0 to 1
        // fraction.
        PutDataMapRequest r = PutDataMapRequest.create("/wear/drink/sync/progress");
        r.getDataMap().putFloat("progress", progress);
        r.getDataMap().putDouble("target", target);
        r.getDataMap().putFloat("consumed", consumed);
        r.getDataMap().putString("waterUnit", unit);
        return r;
    }

    /** The phone's cup list: Base64 of the Gson JSON of its cups. */
    private PutDataMapRequest cups() {
        PutDataMapRequest r = PutDataMapRequest.create("/wear/drink/sync/cups");
        String json = "[{\"id\":1,\"capacity\":300.0,\"unit\":\"ML\",\"image\":\"cup1\"},"
                + "{\"id\":2,\"capacity\":400.0,\"unit\":\"ML\",\"image\":\"cup2\"}]";
        // Holds two cups, ids 1 and 2, of 300 and 400 ML. The watch has to decode the Base64
        // before it can parse the JSON.
        r.getDataMap().putString("cups", Base64.encodeToString(json.getBytes(), Base64.DEFAULT));
        return r;
    }

    private void phonePuts(GoogleApiClient client, PutDataMapRequest... requests) {
        for (PutDataMapRequest r : requests) {
            // Stamping each request just before the put makes repeated puts of the same content
            // differ.
            r.getDataMap().putLong("timestamp", System.currentTimeMillis());
            // await() blocks until the put completes, so the item is in place before the watch
            // listener next starts.
            assertTrue(Wearable.DataApi.putDataItem(client, r.asPutDataRequest()).await().getStatus().isSuccess());
        }
    }

    private String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    // W1: the home screen shows the synced ring, target, amount drunk and next reminder.
    @Test
    public void homeShowsSyncedState() {
        // Written straight to prefs under the keys the listener stores, with no phone involved.
        // 0.456 gives ring progress 45 (45.6 dropped to 45), 1999.6 shows as "Total 2000ML", and
        // only the time part of NextAlarmTime is shown.
        PrefsHelper.putFloat(app, "DrinkProgress", 0.456f);
        PrefsHelper.putFloat(app, "DrinkTarget", 1999.6f);
        PrefsHelper.putFloat(app, "ConsumedWater", 912f);
        PrefsHelper.putString(app, "WaterUnit", "ML");
        PrefsHelper.putString(app, "NextAlarmTime", "2024-05-01 14:30");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertEquals(View.VISIBLE, home.findViewById(R.id.content_frame).getVisibility());
        assertEquals(45, (int) ReflectionHelpers.getField(home.findViewById(R.id.progress_ring), "progress"));
        assertEquals("Total 2000ML", text(home, R.id.total));
        assertEquals("912", text(home, R.id.consumed_text));
        assertEquals("14:30", text(home, R.id.time_text));
    }

    // W2: what the phone puts reaches the open home screen, and the language is applied.
    @Test
    public void phonePushUpdatesHome() {
        // The listener starts before the phone connects and again after the puts. The home screen
        // is already open, so the new values have to reach a live screen.
        watchListenerStarts();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GoogleApiClient client = phoneConnects();
        PutDataMapRequest next = PutDataMapRequest.create("/wear/drink/sync/next_alarm_time");
        next.getDataMap().putString("NextAlarmTime", "2024-05-01 09:15");
        PutDataMapRequest language = PutDataMapRequest.create("/wear/drink/sync/language");
        language.getDataMap().putInt("Language", 12);
        // Progress 0.25 should give ring 25. The Language value 12 is expected to switch the
        // locale to German.
        phonePuts(client, progress(0.25f, 2000, 500, "ML"), next, language);
        watchListenerStarts();

        assertEquals("Total 2000ML", text(home, R.id.total));
        assertEquals("500", text(home, R.id.consumed_text));
        assertEquals("09:15", text(home, R.id.time_text));
        assertEquals(25, (int) ReflectionHelpers.getField(home.findViewById(R.id.progress_ring), "progress"));
        assertEquals(Locale.GERMAN.getLanguage(), home.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    // W3: tapping a cup sends its id to the phone; the result shows one confirmation, then home,
    // also after the screen was paused and resumed.
    @Test
    public void tappedCupIsSentToPhone() {
        watchListenerStarts();
        GoogleApiClient client = phoneConnects();
        phonePuts(client, cups());
        watchListenerStarts();
        // Pausing and resuming before the tap checks the result path still works afterwards; the
        // assertNull below catches a second confirmation.
        CupsActivity cupsScreen = Robolectric.buildActivity(CupsActivity.class).setup().pause().resume().get();
        WearableListView list = cupsScreen.findViewById(R.id.wearable_list);
        // Adapter position 1 is the second cup, so id 2 is expected.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        runWearIntentService(nextStarted(WearIntentService.class));

        phoneConnects();
        assertEquals("/handheld/cup/add", messages.get(0).getPath());
        // Reads the payload's first four bytes as a big-endian int.
        assertEquals(2, ByteBuffer.wrap(messages.get(0).getData()).getInt());
        Intent confirm = shadowOf(cupsScreen).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), confirm.getComponent().getClassName());
        // 1 here, against 3 in the no-phone test, separates the success and failure confirmations.
        assertEquals(1, confirm.getIntExtra("animation_type", 0));
        assertEquals("Cup added", confirm.getStringExtra("message"));
        assertNull(shadowOf(cupsScreen).peekNextStartedActivity());
        // Advances main-looper time by two seconds so the delayed return to HomeActivity runs and
        // the cup screen finishes.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(HomeActivity.class.getName(), shadowOf(cupsScreen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cupsScreen.isFinishing());
    }

    // W4: with no cups stored the list asks the phone for everything and fills when it arrives.
    @Test
    public void emptyCupListAsksForFullSync() {
        watchListenerStarts();
        GoogleApiClient client = phoneConnects();
        CupsActivity cupsScreen = Robolectric.buildActivity(CupsActivity.class).setup().get();
        // With no cups stored, opening the list shows this toast and starts WearIntentService,
        // which the next line runs.
        assertEquals("Syncing data with the phone…", ShadowToast.getTextOfLatestToast());
        runWearIntentService(nextStarted(WearIntentService.class));
        phoneConnects();
        assertEquals("/handheld/sync/all", messages.get(0).getPath());

        phonePuts(client, cups());
        watchListenerStarts();
        WearableListView list = cupsScreen.findViewById(R.id.wearable_list);
        // The adapter of the screen opened earlier now counts both cups, so the listener's store
        // reached the open list.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    // W5: "Drink" on the reminder makes the phone send /wear/drink/add, which opens the cup list.
    @Test
    public void drinkMessageOpensCups() {
        watchListenerStarts();
        GoogleApiClient client = phoneConnects();
        // Takes the first connected node as the watch's id.
        String watch = Wearable.NodeApi.getConnectedNodes(client).await().getNodes().get(0).getId();
        Wearable.MessageApi.sendMessage(client, watch, "/wear/drink/add", new byte[0]);
        watchListenerStarts();

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CupsActivity.class.getName(), open.getComponent().getClassName());
        // The activity is started from a non-activity context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // With no phone connected, adding a cup and a full sync each end in a failure confirmation.
    @Test
    public void noPhoneShowsFailures() {
        // No phone client is connected in this test, so both actions should fail and start a
        // failure confirmation from the application context.
        Intent add = new Intent("com.seltavio.drinkwaterpro.wear.action.Add_Cup").putExtra("cupId", 2);
        runWearIntentService(add);
        Intent failed = shadowOf(app).getNextStartedActivity();
        assertEquals(3, failed.getIntExtra("animation_type", 0));
        assertEquals("Could not add the cup", failed.getStringExtra("message"));

        runWearIntentService(new Intent("com.norhtpark.drinkwaterpro.wear.action.sync_all"));
        assertEquals("Sync failed", shadowOf(app).getNextStartedActivity().getStringExtra("message"));
    }

    // Ounces keep one decimal, consumed shows no unit, and no reminder time hides the line.
    @Test
    public void homeOuncesWithoutReminder() {
        // No DrinkProgress or NextAlarmTime is stored. 67.63 shows as "67.6OZ", 8 as "8", the time
        // line is hidden, and the screen still stays open.
        PrefsHelper.putFloat(app, "DrinkTarget", 67.63f);
        PrefsHelper.putFloat(app, "ConsumedWater", 8f);
        PrefsHelper.putString(app, "WaterUnit", "OZ");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertEquals("Total 67.6OZ", text(home, R.id.total));
        assertEquals("8", text(home, R.id.consumed_text));
        assertEquals(View.GONE, home.findViewById(R.id.time_text).getVisibility());
        assertFalse(home.isFinishing());
    }
}
