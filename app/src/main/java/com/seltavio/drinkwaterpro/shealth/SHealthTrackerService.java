/*
 * Runs S Health tile work off the caller's thread as an IntentService. The new-tile action posts
 * one tile for the given tracker and tile id. The next action advances the stored tile type and
 * reposts every tile already posted for that tracker, so each press of Next shows the next view.
 * Null intents and other actions are ignored.
 */
package com.seltavio.drinkwaterpro.shealth;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.seltavio.drinkwaterpro.util.Actions;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.samsung.android.sdk.shealth.tracker.TrackerTileManager;

import java.util.List;

public class SHealthTrackerService extends IntentService {

    public SHealthTrackerService() {
        super("SHealthTrackerService");
    }

    public SHealthTrackerService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String intentAction = intent.getAction();
            if (Actions.shealthTileNewAction.equals(intentAction)) {
                handleTileRequest(intent.getStringExtra(Actions.extraTrackerId),
                        intent.getStringExtra(Actions.extraTileId));
            } else if (Actions.shealthTileNextAction.equals(intentAction)) {
                refreshTiles(intent.getStringExtra(Actions.extraTrackerId));
            }
        }
    }

    private void handleTileRequest(final String trackerId, final String tileId) {

        // A request without a tracker id is dropped; a null tile id is passed on, and postTile
        // replaces it with the default.
        if (trackerId != null) {
            SHealthTracker shealthTile = new SHealthTracker(getApplicationContext());
            shealthTile.postTile(getApplicationContext(), trackerId, tileId);
        }
    }

    private void refreshTiles(final String trackerId) {

        if (!TextUtils.isEmpty(trackerId)) {
            Preferences preferences = Preferences.getInstance(getApplicationContext());
            int tileType = preferences.getShealthTileType();
            // cycle through the four tile types
            preferences.setShealthTileType(( tileType + 1) % 4);
            TrackerTileManager manager = new TrackerTileManager(getApplicationContext());
            List<String> tileIds = manager.getPostedTrackerTileIds(trackerId);
            // A single tracker instance reposts every posted tile id in turn.
            SHealthTracker shealthTile = new SHealthTracker(getApplicationContext());
            for (String tileId : tileIds) {
                shealthTile.postTile(getApplicationContext(), trackerId, tileId);
            }
        }
    }
}
