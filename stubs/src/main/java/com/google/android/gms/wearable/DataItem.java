// Stands in for Google Play services (Wearable): a data item, wear://<source node>/<path> and its bytes.
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();

    byte[] getData();
}
