// Stand-in for the Samsung Health Data SDK's HealthDeviceManager: the local device has one uuid per process,
// like the in-process store it writes to.
package com.samsung.android.sdk.healthdata;

import java.util.UUID;

public class HealthDeviceManager {
    private static final HealthDevice LOCAL = new HealthDevice(UUID.randomUUID().toString());

    public HealthDeviceManager(HealthDataStore store) {
    }

    public HealthDevice getLocalDevice() {
        return LOCAL;
    }
}
