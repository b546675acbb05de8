// Stands in for Google Play services (Wearable): a message received from another node.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();
}
