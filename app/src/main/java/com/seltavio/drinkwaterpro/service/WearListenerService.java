/*
 * Receives events from the wearable on the handheld side and answers them with syncs or recorded
 * drinks. Once its GoogleApiClient connects, and whenever a nearby peer connects, it pushes a full
 * sync through WearSync. A "/handheld/cup/add" message carries a four-byte cup id that is looked
 * up and recorded as a drink, after which the home view is refreshed and analytics events are
 * sent. A "/handheld/sync/all" message triggers a full sync.
 */
package com.seltavio.drinkwaterpro.service;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.seltavio.analytics.EventRecord;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.intake.CupRecordManager;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.WearSync;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WearListenerService extends WearableListenerService {

    /**
     * Kept free of duplicates by the contains checks in the peer callbacks.
     */
    private List<Node> connectedPeers = new ArrayList<Node>();

    public static void logError(String tag, String error)
    {
        Log.e(tag, error);
    }

    public void onCreate()
    {
        super.onCreate();
        logError("WearListenerService" , "WearListenerService created");
        // Each successful connection of this client triggers a full sync, so a newly created
        // service immediately pushes current state.
        mApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).useDefaultAccount().addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                WearSync.syncAll(WearListenerService.this.getApplicationContext());
            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        }).build();
        mApiClient.connect();
    }

    public void onDestroy()
    {
        super.onDestroy();
        logError("WearListenerService" , "WearListenerService destroyed");
        mApiClient.disconnect();

    }

    /** Called when a peer node connects. */
    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);

        logError("WearListenerService", "onPeerConnected: " + peer);

        if (!connectedPeers.contains(peer))
        {
            connectedPeers.add(peer);
        }

        // Only nearby peers trigger a sync; peers reached indirectly are recorded but not synced.
        if (peer.isNearby()) {
            WearSync.syncAll(getApplicationContext());
        }
    }

    /** Called when a peer node disconnects. */
    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        logError("WearListenerService" , "onPeerDisconnected: " + peer);

        if (connectedPeers.contains(peer))
        {
            connectedPeers.remove(peer);
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        logError("WearListenerService", "Handheld receive message:" + messageEvent.getPath());
        if ("/handheld/cup/add".equals(messageEvent.getPath())) {
            int cupId = 0;

            // The payload must hold a big-endian int; a shorter payload makes readInt throw, which
            // is caught and logged, and no cup is added.
            ByteArrayInputStream bi = new ByteArrayInputStream(messageEvent.getData());
            DataInputStream di = new DataInputStream(bi);
            try {
                cupId = di.readInt();
                Log.d("WearListenerService", "add cup:" + cupId);
                addCup(cupId);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (di != null) try {
                    di.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bi != null) try {
                    bi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else if ("/handheld/sync/all".equals(messageEvent.getPath()))
        {
            WearSync.syncAll(getApplicationContext());
        }
    }

    private GoogleApiClient mApiClient;

    public void addCup(int id) {
        Context context = getApplicationContext();

        Preferences preferences = new Preferences(context);

        String cupId = "";

        // An id of 0 means use the currently stored cup; any other id is saved as the current cup
        // first, e.g. 3 is stored as "3" unless that is already the value.
        if (id == 0)
        {
            cupId = preferences.getCupId();
        }else {
            cupId = id + "";

            if (!cupId.equals(preferences.getCupId())) {
                preferences.setCupId(cupId);
            }
        }

        Cup cup = WaterDBManager.getInstance().getCupById(context, cupId);

        // An id with no matching cup records nothing and sends no refresh or analytics.
        if (cup != null) {
            CupRecordManager manager = new CupRecordManager();
            manager.addPresetCup(cup);
            refreshData();
            GoogleAnalyticsHelper.sendSampledEvent(context, "Event", "AddCup", "New", 0L);
            // A count of 1 right after adding means this was the user's first drink record, so the
            // "First" event is sent, limited to once per day.
            if (WaterDBManager.getInstance().getDrinkRecordCount(context) == 1)
            {
                GoogleAnalyticsHelper.sendEventOncePerDay(context, "Event", "AddCup", "First", EventRecord.ONE_DAY_MILLIS, 0L);
            }
        }
    }

    private void refreshData()
    {
        Context context = getApplicationContext();
        // Pushes the new totals to the home view after a drink is recorded from the wearable.
        WearSync.refreshHomeView(context);
    }
}
