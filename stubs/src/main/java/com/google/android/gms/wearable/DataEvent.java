// Stands in for Google Play services (Wearable): a changed data item.
package com.google.android.gms.wearable;

public interface DataEvent {
    DataItem getDataItem();
}
