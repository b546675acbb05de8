/*
 * Checks water and weight sync with S Health, whose SDK classes keep records, grants, observers
 * and tiles in static fields that are read and cleared here by reflection. Each sync test connects
 * with all three sync flags on, logs drinks through CupRecordManager, runs SHealthSyncService and
 * reads what the health store holds for the current date. Entries inserted through the SDK
 * resolver with the health app's package name play the part of entries made in that app. The tile
 * test calls the SHealthTracker callbacks, runs SHealthTrackerService and reads the fields of the
 * posted tile.
 */
package com.seltavio.drinkwaterpro.shealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.intake.CupRecordManager;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.model.DrinkRecord;
import com.seltavio.drinkwaterpro.util.Actions;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** B12: Samsung Health connection and permissions, two-way water sync, weight sync and the tracker tile. */
@RunWith(RobolectricTestRunner.class)
public class SHealthSyncTest {
    private Context context;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        context = Fresh.app();
        prefs = Preferences.getInstance(context);
        // The stand-in's store, grants, observers and tiles live as long as the process.
        for (String f : new String[]{"healthdata.HealthDataStore.RECORDS", "healthdata.HealthPermissionManager.ACQUIRED",
                "healthdata.HealthDataObserver.OBSERVERS", "shealth.tracker.TrackerTileManager.POSTED"}) {
            // Static fields outlive each test in the same process, so every map or set is emptied
            // first. A value of any other type would fail the cast.
            Object value = stub(f);
            if (value instanceof Map) ((Map<?, ?>) value).clear(); else ((Set<?>) value).clear();
        }
    }

    private void runSync() throws Exception {
        Fresh.runStarted(context, SHealthSyncService.class);
    }

    private Cursor waterInSHealth(SHealthManager manager) {
        // Reads the store's water entries for the current date, which is parsed from the stored
        // date string.
        return manager.readWaterIntake(DateFormatUtil.parseDate(prefs.getCurrentDate())).getResultCursor();
    }

    private SHealthManager connect() throws InterruptedException {
        prefs.setSyncWithShealth(true);
        prefs.setReadWaterFromShealth(true);
        prefs.setWriteWaterToShealth(true);
        SHealthManager manager = SHealthManager.getInstance(context);
        // Blocks until the manager reports a connection, because the reads and writes that follow
        // go through it.
        Fresh.await("S Health connected", manager::isConnected);
        return manager;
    }

    /** What S Health itself records, as its own app would. */
    private void sHealthWrites(String type, String field, float value, long time) {
        HealthData data = new HealthData();
        data.putFloat(field, value);
        // One time fills the start, create and update times, and pkg_name marks the entry as the
        // health app's own.
        for (String t : new String[]{"start_time", "create_time", "update_time"}) data.putLong(t, time);
        data.putString("pkg_name", Actions.FitnessPackages.sHealthPackage);
        HealthDataResolver.InsertRequest insert = new HealthDataResolver.InsertRequest.Builder().setDataType(type).build();
        insert.addHealthData(data);
        new HealthDataResolver(null, null).insert(insert);
    }

    @Test
    public void drinksAndWeightGoBothWays() throws Exception {
        SHealthManager manager = connect();
        Cup cup = WaterDBManager.getInstance().getCupById(context, prefs.getCupId());
        new CupRecordManager().addPresetCup(cup);
        runSync();
        Cursor written = waterInSHealth(manager);
        // One preset cup gives exactly one store entry, whose amount equals the cup capacity
        // within 0.01.
        assertEquals(1, written.getCount());
        written.moveToFirst();
        assertEquals(cup.getCapacity(), written.getFloat(written.getColumnIndex("amount")), 0.01);
        written.close();

        // A drink logged in S Health itself comes into the app's log, and so does a new weight.
        sHealthWrites("com.samsung.health.water_intake", "amount", 330f, DateFormatUtil.parseDate(prefs.getCurrentDate()).getTime() + 7 * 3600000L);
        sHealthWrites("com.samsung.health.weight", "weight", 80f, System.currentTimeMillis());
        runSync();
        List<DrinkRecord> today = WaterDBManager.getInstance().getDrinkRecordsByDate(context, prefs.getCurrentDate());
        // Two records are expected: the app's own preset cup and the imported 330. Their order is
        // not fixed, so either one may hold 330.
        assertEquals(2, today.size());
        assertTrue(today.get(0).getCapacity() == 330 || today.get(1).getCapacity() == 330);
        assertEquals(80, prefs.getWeightForDate(prefs.getCurrentDate()).getWeight(), 0.01);
    }

    @Test
    public void syncTurnedOnWhileTheServiceIsRunningWritesTheNextDrink() throws Exception {
        // The service was made while sync was off; once sync is on, its next write intent reaches S Health.
        SHealthSyncService service = Robolectric.buildService(SHealthSyncService.class).create().get();
        SHealthManager manager = connect();
        new CupRecordManager().addPresetCup(WaterDBManager.getInstance().getCupById(context, prefs.getCupId()));
        // onHandleIntent is called directly on the instance created before connect(), so no new
        // service is made for this intent.
        service.onHandleIntent(Fresh.startedService(context, SHealthSyncService.class));
        Cursor written = waterInSHealth(manager);
        assertEquals(1, written.getCount());
        written.close();
    }

    @Test
    public void editedAndDeletedDrinksFollowInMillilitres() throws Exception {
        SHealthManager manager = connect();
        // The app unit is ounces while the store holds millilitres: the edited 10 oz × 29.57 is
        // about 295.7, the amount expected after the second sync.
        prefs.setUserWaterUnit("OZ");
        DrinkRecord drink = new DrinkRecord();
        drink.setDate(prefs.getCurrentDate());
        drink.setUnit("OZ");
        drink.setImage("cup1");
        drink.setCapacity(8);
        CupRecordManager cups = new CupRecordManager();
        cups.addCupRecord(drink);
        runSync();
        drink.setCapacity(10);
        cups.updateCupRecord(drink);
        runSync();
        Cursor edited = waterInSHealth(manager);
        edited.moveToFirst();
        assertEquals(295.7, edited.getFloat(edited.getColumnIndex("amount")), 0.1);
        edited.close();

        cups.deleteCupRecord(drink);
        runSync();
        Cursor deleted = waterInSHealth(manager);
        assertEquals(0, deleted.getCount());
        deleted.close();
    }

    /** A static field of a stand-in class, or a field of the given object. */
    private static Object stub(String field, Object... owner) throws Exception {
        // With no owner, the text before the last dot names a class under the SDK package and the
        // rest names its static field. For example, healthdata.HealthDataStore.RECORDS gives class
        // HealthDataStore and field RECORDS. With an owner, the whole string names an instance
        // field of that object.
        int dot = field.lastIndexOf('.');
        Field f = owner.length == 0 ? Class.forName("com.samsung.android.sdk." + field.substring(0, dot))
                .getDeclaredField(field.substring(dot + 1)) : owner[0].getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner.length == 0 ? null : owner[0]);
    }

    /** A field of the tile posted for the tracker. */
    private static Object tileField(String trackerId, String name) throws Exception {
        // POSTED maps a tracker id to a map of tiles, and the first tile of that tracker is read.
        // An empty tile map would throw.
        Map<?, Map<?, ?>> posted = (Map<?, Map<?, ?>>) stub("shealth.tracker.TrackerTileManager.POSTED");
        return stub(name, posted.get(trackerId).values().iterator().next());
    }

    private void runTileService() throws Exception {
        Fresh.runStarted(context, SHealthTrackerService.class);
    }

    @Test
    public void trackerTileOffersAddThenCyclesWithNext() throws Exception {
        SHealthTracker tracker = new SHealthTracker();
        // onCreate and then onSubscribed come before any tile request. With no drink logged, the
        // next service run posts a tile whose button reads add.
        tracker.onCreate(context, "water.tracker");
        tracker.onSubscribed(context, "water.tracker");
        runTileService();
        assertEquals(context.getString(R.string.add), tileField("water.tracker", "buttonText"));

        Cup cup = WaterDBManager.getInstance().getCupById(context, prefs.getCupId());
        new CupRecordManager().addPresetCup(cup);
        // After a drink is logged, a tile request makes the next service run post a tile titled
        // with the target string.
        tracker.onTileRequested(context, "water.tracker", "drink_water_reminder_tile");
        runTileService();
        assertEquals(R.string.target, tileField("water.tracker", "titleResId"));
        // S Health's Next button starts the intent the tile carries.
        context.startService((Intent) tileField("water.tracker", "buttonIntent"));
        runTileService();
        assertEquals(R.string.progress, tileField("water.tracker", "titleResId"));
        assertEquals("%", tileField("water.tracker", "contentUnit"));
    }
}
