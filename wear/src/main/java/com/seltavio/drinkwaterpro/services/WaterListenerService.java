/*
 * Incoming Wearable data events are dispatched on their URI path to sync helpers that copy DataMap
 * fields into fixed preference keys through PrefsHelper. After writing, it fires the home or cups
 * update action that HomeActivity and CupsActivity register for while in the foreground. A
 * separate message path opens the cup list on the watch. The Google API client lives from onCreate
 * to onDestroy, and the peer callbacks keep a list of connected nodes.
 */
package com.seltavio.drinkwaterpro.services;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.seltavio.drinkwaterpro.CupsActivity;
import com.seltavio.drinkwaterpro.data.PrefsHelper;
import com.seltavio.drinkwaterpro.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives data items from the handheld and stores them in preferences. It then broadcasts locally
 * so visible screens reload from preferences.
 */
public class WaterListenerService extends WearableListenerService {
    /**
     * Built and connected in onCreate and disconnected in onDestroy, so it lives for the whole
     * service lifetime.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Filled by onPeerConnected and emptied by onPeerDisconnected; membership checks rely on
     * Node.equals.
     */
    private List<Node> connectedPeers = new ArrayList<Node>();

    @Override
    public void onCreate() {
        super.onCreate();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        // connect() returns at once and the connection completes in the background.
        googleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        googleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);
        // Events are handled in buffer order, and an event whose path matches none of the branches
        // below is skipped after its DataMap is read.
        for (DataEvent event : dataEvents) {
            Uri uri = event.getDataItem().getUri();
            String path = uri.getPath();
            String host = uri.getHost();
            DataItem item = event.getDataItem();
            // The DataMap is built for every event, before the path is checked.
            DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
            Log.d("WaterListenerService", "Sync data from handheld:" + path);
            // Preferences are written before the broadcasts, so receivers always read the new
            // values. Each path only refreshes the screen whose data it carries.
            if ("/wear/drink/sync/all".equals(path)) {
                // The all-sync path carries progress, cups and alarm time but no language, which
                // is stored only by the language path.
                syncDrinkProgress(dataMap);
                syncCups(dataMap);
                syncNextAlarmTime(dataMap);
                sendHomeUpdate();
                sendCupsUpdate();
            } else if ("/wear/drink/sync/cups".equals(path)) {
                syncCups(dataMap);
                sendCupsUpdate();
            } else if ("/wear/drink/sync/progress".equals(path)) {
                syncDrinkProgress(dataMap);
                sendHomeUpdate();
            } else if ("/wear/drink/sync/next_alarm_time".equals(path)) {
                syncNextAlarmTime(dataMap);
                sendHomeUpdate();
            } else if ("/wear/drink/sync/language".equals(path)) {
                // Only HomeActivity is told. CupsActivity picks up the language on its next
                // refresh.
                syncLanguage(dataMap);
                sendHomeUpdate();
            }
        }
    }

    private void sendHomeUpdate() {
        Intent intent = new Intent("com.seltavio.drinkwaterpro.wear.home.update");
        // Delivered only to receivers registered in this process at that moment; with no screen in
        // the foreground, nothing receives it.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendCupsUpdate() {
        Intent intent = new Intent("com.seltavio.drinkwaterpro.wear.cups.update");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void syncLanguage(DataMap dataMap) {
        // DataMap.getInt returns 0 when "Language" is missing, so that value is stored in that
        // case.
        int language = dataMap.getInt("Language");
        Log.d("WaterListenerService", "Language:" + language);
        PrefsHelper.setLanguage(getApplicationContext(), language);
    }

    private void syncNextAlarmTime(DataMap dataMap) {
        Log.d("WaterListenerService", "next time is:"+ dataMap.getString("NextAlarmTime"));
        // A missing "NextAlarmTime" yields null, which is stored as given; HomeActivity hides its
        // time line when no time can be read.
        PrefsHelper.putString(getApplicationContext(), "NextAlarmTime",
                dataMap.getString("NextAlarmTime"));
    }

    private void syncCups(DataMap dataMap) {
        // The whole cup list arrives as one string, which CupsActivity later turns back into cups
        // through PrefsHelper.getCups.
        String cups = dataMap.getString("cups");
        Log.e("WaterListenerService", "Cups:" + cups);
        PrefsHelper.putString(getApplicationContext(), "Cups", cups);
    }

    /**
     * These keys must match what HomeActivity reads. The target arrives as a double and is
     * narrowed to float.
     */
    private void syncDrinkProgress(DataMap dataMap) {
        // HomeActivity multiplies this fraction by 100 for the ring, e.g. 0.75 shows as 75.
        PrefsHelper.putFloat(getApplicationContext(), "DrinkProgress",
                dataMap.getFloat("progress"));
        PrefsHelper.putFloat(getApplicationContext(), "DrinkTarget",
                (float)dataMap.getDouble("target"));
        Log.d("WaterListenerService", "consumed:" + dataMap.getFloat("consumed"));
        PrefsHelper.putFloat(getApplicationContext(), "ConsumedWater",
                dataMap.getFloat("consumed"));
        // HomeActivity.onResume treats a non-empty WaterUnit as a sign that progress has been
        // synced.
        PrefsHelper.putString(getApplicationContext(), "WaterUnit",
                dataMap.getString("waterUnit"));
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d(WaterListenerService.class.getName(), "Wear receive message");
        // An add request from the phone opens the cup list. FLAG_ACTIVITY_NEW_TASK is required to
        // start an activity from a service.
        if (messageEvent.getPath().equals("/wear/drink/add")) {
            // The analytics event is logged before the cup screen is opened.
            Analytics.sendEvent(getApplicationContext(), "AddCup", "Notification", "");
            Log.d(WaterListenerService.class.getName(), "startActivity");
            Intent intent = new Intent(this, CupsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);
        Log.d("WaterListenerService", "onPeerConnected: " + node);
        // Each node is kept at most once in the list.
        if (!connectedPeers.contains(node)) {
            connectedPeers.add(node);
        }
    }

    @Override
    public void onPeerDisconnected(Node node) {
        super.onPeerDisconnected(node);
        Log.d("WaterListenerService", "onPeerDisconnected: " + node);
        // Since onPeerConnected adds a node at most once, the single remove clears it fully.
        if (connectedPeers.contains(node)) {
            connectedPeers.remove(node);
        }
    }
}
