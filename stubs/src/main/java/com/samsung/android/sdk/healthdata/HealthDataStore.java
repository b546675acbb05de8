// Stand-in for the Samsung Health Data SDK's HealthDataStore: the in-process store of health data
// (records kept in memory, static per process, keyed by data type) and its connection.
package com.samsung.android.sdk.healthdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthDataStore {
    /** Data type name -> records (field name -> value), in insertion order. Guarded by itself. */
    static final Map<String, List<Map<String, Object>>> RECORDS = new HashMap<>();

    private final ConnectionListener listener;

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    public HealthDataStore(Context context, ConnectionListener listener) {
        this.listener = listener;
    }

    /** The store lives in this process, so connecting always succeeds; the listener hears it on the main thread. */
    public void connectService(long timeout) {
        if (!HealthDataService.isInitialized()) throw new IllegalStateException("HealthDataService is not initialized");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onConnected();
            }
        });
    }

    static List<Map<String, Object>> records(String dataType) {
        List<Map<String, Object>> list = RECORDS.get(dataType);
        if (list == null) {
            list = new ArrayList<>();
            RECORDS.put(dataType, list);
        }
        return list;
    }
}
