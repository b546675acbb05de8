// Stands in for Google Play services (Wearable): the service that receives what other nodes put and
// send. The stand-in data layer starts it with the waiting entries (see Wearable).
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public abstract class WearableListenerService extends Service {
    public static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";

    /**
     * Gives no binder, while the Play services version returns the one the data layer binds to; in
     * this stub, entries arrive through onStartCommand instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ArrayList<Bundle> entries = intent == null ? null : intent.<Bundle>getParcelableArrayListExtra(Wearable.EXTRA_EVENTS);
        if (entries != null) {
            deliver(entries);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    void deliver(List<Bundle> entries) {
        List<DataEvent> events = new ArrayList<>();
        for (Bundle entry : entries) {
            if (entry.getBoolean("isData")) {
                events.add(new Wearable.Item(Wearable.itemUri(entry.getString("source"), entry.getString("path")),
                        entry.getByteArray("data")));
            }
        }
        if (!events.isEmpty()) {
            onDataChanged(new DataEventBuffer(events));
        }
        for (Bundle entry : entries) {
            if (!entry.getBoolean("isData")) {
                onMessageReceived(new Wearable.Message(entry.getString("path"),
                        entry.getByteArray("data")));
            }
        }
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }
}
