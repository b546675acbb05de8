// Stand-in for the Samsung Health Data SDK's HealthData: one record's fields; its uuid is made when it is created.
package com.samsung.android.sdk.healthdata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class HealthData {
    final Map<String, Object> values = new LinkedHashMap<>();
    private final String uuid = UUID.randomUUID().toString();
    private String sourceDevice;

    public String getUuid() {
        return uuid;
    }

    public void setSourceDevice(String deviceUuid) {
        sourceDevice = deviceUuid;
    }

    String getSourceDevice() {
        return sourceDevice;
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }
}
