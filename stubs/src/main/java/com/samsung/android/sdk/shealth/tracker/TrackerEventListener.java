// Stand-in for the Samsung Health service SDK's TrackerEventListener (calls from S Health to a tracker).
package com.samsung.android.sdk.shealth.tracker;

import android.content.Context;

public interface TrackerEventListener {
    void onCreate(Context context, String trackerId);

    void onSubscribed(Context context, String trackerId);

    void onUnsubscribed(Context context, String trackerId);

    void onTileRequested(Context context, String trackerId, String tileId);

    void onTileRemoved(Context context, String trackerId, String tileId);

    void onPaused(Context context, String trackerId);
}
