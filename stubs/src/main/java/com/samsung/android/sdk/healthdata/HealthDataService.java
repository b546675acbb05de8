// Stand-in for the Samsung Health Data SDK's HealthDataService (com.samsung.android.sdk.healthdata).
package com.samsung.android.sdk.healthdata;

import android.content.Context;

public class HealthDataService {
    private static boolean initialized;

    public void initialize(Context context) {
        if (context == null) throw new IllegalArgumentException("context is null");
        initialized = true;
    }

    static boolean isInitialized() {
        return initialized;
    }
}
