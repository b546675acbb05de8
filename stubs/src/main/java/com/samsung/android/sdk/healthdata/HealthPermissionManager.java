// Stand-in for the Samsung Health Data SDK's HealthPermissionManager. There is no S Health permission
// screen in this stand-in: requestPermissions grants every requested key (result map all true), and the
// grants are kept for the process.
package com.samsung.android.sdk.healthdata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Grants sit in one static set shared by every manager and are never removed, so
 * isPermissionAcquired is true only for keys requested earlier in this process; the real SDK
 * reports what the user allowed in Samsung Health.
 */
public class HealthPermissionManager {
    private static final Set<PermissionKey> ACQUIRED = new HashSet<>();

    public HealthPermissionManager(HealthDataStore store) {
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
        Map<PermissionKey, Boolean> result = new HashMap<>();
        synchronized (ACQUIRED) {
            for (PermissionKey key : keys) {
                result.put(key, ACQUIRED.contains(key));
            }
        }
        return result;
    }

    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys) {
        Map<PermissionKey, Boolean> result = new HashMap<>();
        synchronized (ACQUIRED) {
            for (PermissionKey key : keys) {
                ACQUIRED.add(key);
                result.put(key, Boolean.TRUE);
            }
        }
        return new ReadyResultHolder<>(new PermissionResult(result), null);
    }

    public enum PermissionType {
        READ, WRITE
    }

    public static class PermissionKey {
        private final String dataType;
        private final PermissionType permissionType;

        public PermissionKey(String dataType, PermissionType permissionType) {
            this.dataType = dataType;
            this.permissionType = permissionType;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PermissionKey)) return false;
            PermissionKey other = (PermissionKey) o;
            return dataType.equals(other.dataType) && permissionType == other.permissionType;
        }

        @Override
        public int hashCode() {
            return dataType.hashCode() * 31 + permissionType.hashCode();
        }
    }

    public static class PermissionResult extends HealthResultHolder.BaseResult {
        private final Map<PermissionKey, Boolean> resultMap;

        PermissionResult(Map<PermissionKey, Boolean> resultMap) {
            super(STATUS_SUCCESSFUL);
            this.resultMap = resultMap;
        }

        public Map<PermissionKey, Boolean> getResultMap() {
            return resultMap;
        }
    }
}
