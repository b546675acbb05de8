// Stand-in for the Samsung Health service SDK's TrackerTileManager: keeps the posted tiles (per process) by tracker id.
package com.samsung.android.sdk.shealth.tracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrackerTileManager {
    private static final Map<String, Map<String, TrackerTile>> POSTED = new HashMap<>();

    public TrackerTileManager(Context context) {
        if (context == null) throw new IllegalArgumentException("context is null");
    }

    /** A tile posted again under the same ids replaces the earlier one. */
    public void post(TrackerTile tile) {
        synchronized (POSTED) {
            Map<String, TrackerTile> tiles = POSTED.get(tile.trackerId);
            if (tiles == null) {
                tiles = new LinkedHashMap<>();
                POSTED.put(tile.trackerId, tiles);
            }
            tiles.put(tile.tileId, tile);
        }
    }

    public void remove(String trackerId, String tileId) {
        synchronized (POSTED) {
            Map<String, TrackerTile> tiles = POSTED.get(trackerId);
            if (tiles != null) tiles.remove(tileId);
        }
    }

    public List<String> getPostedTrackerTileIds(String trackerId) {
        synchronized (POSTED) {
            Map<String, TrackerTile> tiles = POSTED.get(trackerId);
            return tiles == null ? new ArrayList<String>() : new ArrayList<>(tiles.keySet());
        }
    }
}
