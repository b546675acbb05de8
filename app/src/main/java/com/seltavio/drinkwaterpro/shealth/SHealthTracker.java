/*
 * Publishes one S Health tracker tile with the user's water data and answers the tracker's
 * lifecycle callbacks. The subscribe and tile-request callbacks do not build tiles themselves.
 * They start SHealthTrackerService with the new-tile action, and the service builds a fresh
 * SHealthTracker and calls postTile. postTile picks a layout: a start tile on first boot, an add
 * tile when no drink is recorded today, or otherwise one of four data tiles chosen by the stored
 * tile type, which the service's next action cycles. The tile manager is the only state held, and
 * it may stay null.
 */
package com.seltavio.drinkwaterpro.shealth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seltavio.common.TrackerLog;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.DrinkRecord;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.util.Actions;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.UnitConversions;
import com.samsung.android.sdk.shealth.Shealth;
import com.samsung.android.sdk.shealth.tracker.TrackerEventListener;
import com.samsung.android.sdk.shealth.tracker.TrackerTile;
import com.samsung.android.sdk.shealth.tracker.TrackerTileManager;

import java.util.Calendar;
import java.util.Date;

public class SHealthTracker implements TrackerEventListener {

    /**
     * Tile id that postTile uses when a caller passes null; onSubscribed also asks for a tile
     * under this id.
     */
    private final String tileId = "drink_water_reminder_tile";
    /**
     * Null until a constructor or onCreate manages to create it; every use checks for null first,
     * so a failed creation silently disables posting and removal.
     */
    private TrackerTileManager tileManager;
    private final String logTag = SHealthTracker.class.getSimpleName();

    /**
     * Leaves tileManager null, so postTile and removeTile do nothing until onCreate creates the
     * manager.
     */
    public SHealthTracker() {
    }

    /**
     * If the tile manager cannot be created here, the failure is only reported and tileManager
     * stays null, so postTile and removeTile become no-ops.
     */
    public SHealthTracker(Context context) {

        Log.d(logTag, "SHealthTracker constructor");
        if (tileManager == null) {
            try {
                tileManager = new TrackerTileManager(context);
            } catch (IllegalArgumentException e) {
                // Only IllegalArgumentException is caught here; any other exception from the
                // manager constructor propagates to the caller.
                TrackerLog.getInstance(context).logToService("SHealthTracker constructor-IllegalArgumentException");
            }
        }
    }

    @Override
    public void onCreate(Context context, String trackerId) {

        Log.d(logTag, "SHealthTracker on create");
        // Creation gets a second attempt: on IllegalArgumentException the SDK is initialized and
        // the manager is built again, and if that also fails the exception is printed and
        // tileManager stays null.
        if (tileManager == null) {
            try {
                tileManager = new TrackerTileManager(context);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                try {
                    // S Health may not be initialized yet; initialize it and retry
                    Shealth shealth = new Shealth();
                    shealth.initialize(context);
                    Log.d(logTag, "SHealth init");
                    tileManager = new TrackerTileManager(context);
                }catch (Exception shealthException) {
                    shealthException.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSubscribed(Context context, String trackerId) {

        Log.d(logTag, "onSubscribed[trackerId=" + trackerId + "]");
        // The tile is posted later by SHealthTrackerService, under this class's fixed tileId
        // rather than an id supplied by S Health.
        sendTileRequest(context, trackerId, tileId);
        // One analytics event is sent for each subscription callback.
        GoogleAnalyticsHelper.sendEventToSecondary(context, "Partner", "SHealth", "TileSubscribed");
    }

    @Override
    public void onUnsubscribed(Context context, String trackerId) {

        Log.d(logTag, "onUnsubscribed[trackerId = " + trackerId + "]");
    }

    @Override
    public void onTileRequested(Context context, String trackerId, String tileId) {

        Log.d(logTag, "onTileRequested[trackerId=" + trackerId + ", tileId=" + tileId + "]");
        // Follows the same service route as onSubscribed, but uses the tile id that S Health asked
        // for.
        sendTileRequest(context, trackerId, tileId);
    }

    @Override
    public void onTileRemoved(Context context, String trackerId, String tileId) {

        Log.d(logTag, "onTileRemoved[trackerId=" + trackerId  + ", tileId=" + tileId + "]");
        // Nothing is reposted here.
        removeTile(trackerId, tileId);
    }

    @Override
    public void onPaused(Context context, String trackerId) {
        Log.d(logTag, "onPaused[trackerId = " + trackerId + "]");
    }

    /**
     * Hands tile building to SHealthTrackerService through an explicit intent, so the database
     * reads and tile construction run on the IntentService worker thread instead of in the
     * callback. The service drops requests that arrive without a tracker id.
     */
    private void sendTileRequest(Context context, String trackerId, String tileId) {

        Intent intent = new Intent(Actions.shealthTileNewAction);
        intent.setClass(context, SHealthTrackerService.class);
        intent.putExtra(Actions.extraTrackerId, trackerId);
        intent.putExtra(Actions.extraTileId, tileId);
        context.startService(intent);
    }

    public void removeTile(String trackerId, String tileId) {

        if (tileManager != null) {
            tileManager.remove(trackerId, tileId);
        }
    }

    public void postTile(Context context, String trackerId, String tileId) {

        // A null tile id falls back to the default, so the service can forward a missing extra
        // unchanged.
        if (tileId == null) {
            tileId = this.tileId;
        }
        // Stays null when the stored tile type is outside 0 to 3, and in that case nothing is
        // posted.
        TrackerTile tile = null;
        Preferences preferences = Preferences.getInstance(context);
        // Order matters here. First boot takes priority over the no-intake check, and both take
        // priority over the chosen tile type, so cycling with Next has no visible effect until a
        // drink is recorded today.
        if (preferences.isFirstBoot()) {
            tile = buildStartTile(context, trackerId, tileId);
        } else if (hasNoIntakeToday(context)) {
            tile = buildAddTile(context, trackerId, tileId);
        } else {
            // Types 0 to 3 match the modulo-4 cycle in SHealthTrackerService.refreshTiles, and map
            // to target, progress, complete and intake in that order.
            switch (preferences.getShealthTileType()) {
                case 0:
                    tile = buildTargetTile(context, trackerId, tileId);
                    break;
                case 1:
                    tile = buildProgressTile(context, trackerId, tileId);
                    break;
                case 2:
                    tile = buildCompleteTile(context, trackerId, tileId);
                    break;
                case 3:
                    tile = buildIntakeTile(context, trackerId, tileId);
                    break;
                default:
                    break;
            }
        }

        if (tileManager != null && tile != null) {
            tileManager.post(tile);
        }
    }

    private boolean hasNoIntakeToday(Context context) {

        WaterDBManager dbManager = WaterDBManager.getInstance();
        // Counts records for the date that Preferences reports as current, not for the system
        // clock's date.
        int todayTimes = dbManager.countDrinkRecordsOnDate(context, Preferences.getInstance(context).getCurrentDate());
        return todayTimes == 0;
    }

    /**
     * Serves as the tap target for every tile's content and for the start and add buttons; the two
     * extras let SplashActivity tell that it was opened from the tile.
     */
    private Intent createSplashIntent(Context context) {

        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("drink", true);
        intent.putExtra("FromShealthTile", true);
        return intent;
    }

    /**
     * The Next button intent carries only the tracker id, so the service refreshes every posted
     * tile of that tracker, not just the tile that was tapped.
     */
    private Intent createNextIntent(Context context, String trackerId) {

        Intent intent = new Intent(context, SHealthTrackerService.class);
        intent.setAction(Actions.shealthTileNextAction);
        intent.putExtra(Actions.extraTrackerId, trackerId);
        return intent;
    }

    private TrackerTile buildIntakeTile(Context context, String trackerId, String tileId) {

    	// The four data tiles share layout argument 2 with a value, a unit and a Next button; the
    	// start and add tiles use 0 and set no content value.
    	TrackerTile trackerTile = new TrackerTile(context, trackerId, 
                tileId, 2);
        // Shows the capacity of the most recent drink record in the user's unit.
        trackerTile.setTitle(R.string.intake)
                .setIcon(R.drawable.icon_shealth_tile)
                .setContentValue(getCapacityText(context))
                .setContentUnit(getUnitText(context))
                .setContentColor(context.getResources().getColor(R.color.nav_green))
                .setContentIntent(0, createSplashIntent(context))
                .setButtonIntent(context.getString(R.string.next), 1,
                        createNextIntent(context, trackerId));
    	// The tile date is the time of the latest drink; it is left unset when there is no record
    	// or its stored date and time cannot be parsed.
    	Date date = getLastIntakeDate(context);
    	if (date != null) {
    		trackerTile.setDate(date);
    	}

    	return trackerTile;
    }

    private TrackerTile buildProgressTile(Context context, String trackerId, String tileId) {

    	TrackerTile trackerTile = new TrackerTile(context, trackerId, 
                tileId, 2);
        trackerTile.setTitle(R.string.progress)
                .setIcon(R.drawable.icon_shealth_tile)
                .setContentValue("" + getTodayIntake(context))
                .setContentUnit("%")
                .setContentColor(context.getResources().getColor(R.color.nav_green))
                .setContentIntent(0, createSplashIntent(context))
                .setButtonIntent(context.getString(R.string.next), 1,
                        createNextIntent(context, trackerId));
    	Date date = getLastIntakeDate(context);
    	if (date != null) {
    		trackerTile.setDate(date);
    	}

    	return trackerTile;
    }

    private TrackerTile buildTargetTile(Context context, String trackerId, String tileId) {

    	TrackerTile trackerTile = new TrackerTile(context, trackerId, 
                tileId, 2);
        trackerTile.setTitle(R.string.target)
                .setIcon(R.drawable.icon_shealth_tile)
                .setContentValue(getTargetText(context))
                .setContentUnit(getUnitText(context))
                .setContentColor(context.getResources().getColor(R.color.nav_green))
                .setContentIntent(0, createSplashIntent(context))
                .setButtonIntent(context.getString(R.string.next), 1, 
                        createNextIntent(context, trackerId));
    	Date date = getLastIntakeDate(context);
    	if (date != null) {
    		trackerTile.setDate(date);
    	}

    	return trackerTile;
    }

    private TrackerTile buildCompleteTile(Context context, String trackerId, String tileId) {

    	TrackerTile trackerTile = new TrackerTile(context, trackerId, 
                tileId, 2);
        trackerTile.setTitle(R.string.complete)
                .setIcon(R.drawable.icon_shealth_tile)
                .setContentValue(getProgressText(context))
                .setContentUnit(getUnitText(context))
                .setContentColor(context.getResources().getColor(R.color.nav_green))
                .setContentIntent(0, createSplashIntent(context))
                .setButtonIntent(context.getString(R.string.next), 1,
                        createNextIntent(context, trackerId));
    	Date date = getLastIntakeDate(context);
    	if (date != null) {
    		trackerTile.setDate(date);
    	}

    	return trackerTile;
    }

    private TrackerTile buildStartTile(Context context, String trackerId, String tileId) {

        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("FromSHealth", true);
    	TrackerTile trackerTile = new TrackerTile(context, trackerId, 
                tileId, 0);
        trackerTile.setTitle(R.string.intake)
                .setIcon(R.drawable.icon_shealth_tile)
                .setContentColor(context.getResources().getColor(R.color.nav_green))
                .setContentIntent(0, createSplashIntent(context))
                .setButtonIntent(context.getString(R.string.start), 0, 
                        createSplashIntent(context));

    	return trackerTile;
    }

    private TrackerTile buildAddTile(Context context, String trackerId, String tileId) {

    	TrackerTile trackerTile = new TrackerTile(context, trackerId, 
                tileId, 0);
        trackerTile.setTitle(R.string.intake)
                .setIcon(R.drawable.icon_shealth_tile)
                .setContentColor(context.getResources().getColor(R.color.nav_green))
                .setContentIntent(0, createSplashIntent(context))
                .setButtonIntent(context.getString(R.string.add), 0,
                        createSplashIntent(context));

    	return trackerTile;
    }

    private String getCapacityText(Context context) {

        Preferences preferences = Preferences.getInstance(context);
        String capacityText;
        // Takes the latest drink record overall, with no filter by date.
        DrinkRecord drinkRecord = WaterDBManager.getInstance().getLatestDrinkRecord(context);
        if (drinkRecord == null) {
            capacityText = "0";
        } else {
            // Ounce values keep one decimal, and any other unit is formatted as an integer; no
            // record yields "0".
            if (preferences.getUserWaterUnit().equalsIgnoreCase("OZ")) {
                capacityText = NumberFormatter.formatOneDecimal("" + drinkRecord.getCapacity());
            } else {
                capacityText = NumberFormatter.formatInteger("" + drinkRecord.getCapacity());
            }
        }
    	return capacityText;
    }

    private Date getLastIntakeDate(Context context) {

        DrinkRecord drinkRecord = WaterDBManager.getInstance().getLatestDrinkRecord(context);
        if (drinkRecord != null) {
            try {
                // The stored date and time strings are joined with a space and parsed; any failure
                // is printed and null is returned.
                Date date = DateFormatUtil.parseDateTime(drinkRecord.getDate() + " " + drinkRecord.getTime());
                Calendar calendarDate = Calendar.getInstance();
                calendarDate.setTime(date);
                return calendarDate.getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    	return null;
    }

    private String getTargetText(Context context) {

        Preferences preferences = Preferences.getInstance(context);
    	String targetText;
    	WeightRecord weightRecord = preferences.getAdjustmentWater();
    	// A stored adjustment is used only when its date equals the current date; otherwise the
    	// weight record for today supplies the target.
    	if (weightRecord == null || !preferences.getCurrentDate().equals(weightRecord.getDate())) {
    		weightRecord = preferences.getWeightForDate(preferences.getCurrentDate());
    	}
        double capacity = weightRecord.getCapacity();
        if (preferences.getUserWaterUnit().equalsIgnoreCase("OZ")) {
            // The capacity is taken as millilitres and converted only when the unit is OZ.
            capacity = UnitConversions.mlToOunces(capacity);
        }
    	targetText = NumberFormatter.formatOneDecimal("" + capacity);
    	return targetText;
    }

    private String getProgressText(Context context) {

        Preferences preferences = Preferences.getInstance(context);
        // Reads the switched date, whereas getTodayIntake and hasNoIntakeToday use the current
        // date.
        float dailyTotal = WaterDBManager.getInstance().getDailyTotal(context,
                preferences.getSwitchedDate());
        // An infinite or NaN total is fetched once more and then forced to 0, so the formatter
        // always receives a finite number.
        if (Float.isInfinite(dailyTotal) || Float.isNaN(dailyTotal)) {
            dailyTotal = WaterDBManager.getInstance().getDailyTotal(context,
                    preferences.getSwitchedDate());
        }
        if (Float.isInfinite(dailyTotal) || Float.isNaN(dailyTotal)) {
            dailyTotal = 0;
        }
    	String progressText;
    	if ("OZ".equalsIgnoreCase(preferences.getUserWaterUnit())) {
    		progressText = NumberFormatter.formatOneDecimal("" + dailyTotal);
		} else {
            progressText = NumberFormatter.formatInteger("" + dailyTotal);
		}

    	return progressText;
    }

    private String getUnitText(Context context) {

        Preferences preferences = Preferences.getInstance(context);
    	String unitText;
    	// Any unit other than ML, including an unexpected value, gets the "oz" label.
    	if ("ML".equalsIgnoreCase(preferences.getUserWaterUnit())) {
    		unitText = "ml";
		} else {
            unitText = "oz";
		}

    	return unitText;
    }

    private int getTodayIntake(Context context) {

        Preferences preferences = Preferences.getInstance(context);
        // The cast truncates toward zero, so 99.6 percent becomes 99.
        return (int) WaterDBManager.getInstance().getDailyPercent(context, preferences.getCurrentDate());
    }
}
