// Stands in for Google Play services (Wearable): another app on the shared data layer.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    boolean isNearby();
}
