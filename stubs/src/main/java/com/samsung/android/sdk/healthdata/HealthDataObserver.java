// Stand-in for the Samsung Health Data SDK's HealthDataObserver: told of every change to its data type in the store.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HealthDataObserver {
    private static final Map<String, List<HealthDataObserver>> OBSERVERS = new HashMap<>();

    private final Handler handler;

    public HealthDataObserver(Handler handler) {
        this.handler = handler;
    }

    public abstract void onChange(String dataTypeName);

    public static void addObserver(HealthDataStore store, String dataTypeName, HealthDataObserver observer) {
        synchronized (OBSERVERS) {
            List<HealthDataObserver> list = OBSERVERS.get(dataTypeName);
            if (list == null) {
                list = new ArrayList<>();
                OBSERVERS.put(dataTypeName, list);
            }
            list.add(observer);
        }
    }

    /** Calls onChange on each observer of the type, on its handler or else on the calling thread. */
    static void notifyChange(final String dataTypeName) {
        List<HealthDataObserver> list;
        synchronized (OBSERVERS) {
            List<HealthDataObserver> registered = OBSERVERS.get(dataTypeName);
            if (registered == null) return;
            list = new ArrayList<>(registered);
        }
        for (final HealthDataObserver observer : list) {
            if (observer.handler == null) {
                observer.onChange(dataTypeName);
            } else {
                observer.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onChange(dataTypeName);
                    }
                });
            }
        }
    }
}
