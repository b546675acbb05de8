/*
 * Keeps the app's one SQLite database of cups, logged drinks, daily weights and sync links, and
 * answers every query the rest of the app makes on it. A single connection is shared through
 * static fields and reference counted: each public operation calls openDb before it touches db and
 * releaseDb after. The connection is therefore created on the first open and closed when the count
 * falls back to zero. mergeLegacyData copies rows read through CupTypeDbHelper, DrinkWaterDbHelper
 * and WeightDbHelper into this database, then moves every cup and drink into the user's unit
 * through convertCupUnits. Totals, monthly averages and intake percents are computed in SQL; a
 * percent divides a day's drinks by the target held in that day's weight row.
 */
package com.seltavio.drinkwaterpro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.seltavio.common.AppInfo;
import com.seltavio.common.TrackerLog;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.model.CupRecordItem;
import com.seltavio.drinkwaterpro.model.DrinkRecord;
import com.seltavio.drinkwaterpro.model.DrinkRecordLink;
import com.seltavio.drinkwaterpro.model.WaterIntakeSettings;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.util.Actions;
import com.seltavio.drinkwaterpro.util.JsonConverter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.UnitConversions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reached only through getInstance, and every instance method works on the static fields below, so
 * the connection and its count are shared by the whole process.
 */
public class WaterDBManager {
    /**
     * The shared connection used by every query. It holds a usable value only between an openDb
     * and its matching releaseDb, and closeDb sets it to null.
     */
    private static SQLiteDatabase db;
    /**
     * Set together with db when the first openDb creates the connection, and cleared together with
     * it by closeDb or by a failed open.
     */
    private static WaterDBHelper dbHelper;
    private final String TAG = "WaterDBManager";

    /**
     * Counts openDb calls not yet matched by releaseDb. Only the step from 0 to 1 opens the
     * connection, and only the step back to 0 closes it. A failed open takes back its own
     * increment, so the count does not drift.
     */
    private static final AtomicInteger openCount = new AtomicInteger();

    /**
     * Result of checkDatabase. Its ordinal is sent as the analytics event value (1 for
     * RECOVERABLE, 2 for FATAL_ERROR), so reordering the constants changes the reported numbers.
     */
    public enum OpenStatus{
        NORMAL,//正常启动
        /**
         * Opening threw, but the message matched none of the texts that checkDatabase treats as a
         * damaged file.
         */
        RECOVERABLE,
        /**
         * Opening threw with a message saying the file is malformed, encrypted, in an unsupported
         * format or could not be opened.
         */
        FATAL_ERROR,
    }

    /**
     * Holder idiom: the instance is built the first time getInstance touches this class, and class
     * initialization already makes that step thread safe.
     */
    private static class  SingletonHolder{
        private static WaterDBManager instance = new WaterDBManager();
    }

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private WaterDBManager() {

    }

    public static synchronized WaterDBManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Opens and releases the database once to classify the file. Success returns NORMAL. Any
     * exception is caught, reported to analytics and mapped to RECOVERABLE, or to FATAL_ERROR when
     * the message contains one of the listed SQLite error texts; a null message stays RECOVERABLE.
     * When openDb throws, releaseDb is skipped, and that is correct because a failed openDb has
     * already undone its increment.
     */
    public static OpenStatus checkDatabase(Context context){
        OpenStatus status = OpenStatus.NORMAL;
        try {
            WaterDBManager.getInstance().openDb(context);
            WaterDBManager.getInstance().releaseDb();
        } catch (Exception e) {
            status = OpenStatus.RECOVERABLE;
            String message = e.getMessage();
            if (message != null && (message.contains("unsupported file format")
                    || message.contains("database disk image is malformed")
                    || message.contains("file is encrypted or is not a database")
                    || message.contains("unable to open database file")
                    || message.contains("Could not open database"))){
                status = OpenStatus.FATAL_ERROR;
            }
            GoogleAnalyticsHelper.sendEventWithDebug(context, "Exception",
                    "DB_damaged", "type", (long) status.ordinal());
        }
        return status;
    }

    /**
     * Only the caller that moves the count from 0 to 1 builds the helper and opens a writable
     * connection. Every later caller just raises the count and reuses db. If getWritableDatabase
     * throws, the helper is closed, both fields are cleared and the count is lowered before
     * rethrowing, so the next call starts again from zero with no half-open state.
     */
    private synchronized void openDb(Context context) {
        Log.d(TAG, "Open db");
        if( openCount.getAndIncrement() == 0){
            // Opening new database
            if(dbHelper == null){
                Log.d(TAG, "DB init======");
                dbHelper = new WaterDBHelper(context);
                try {
                    db = dbHelper.getWritableDatabase();
                } catch (RuntimeException e) {
                    dbHelper.close();
                    dbHelper = null;
                    db = null;
                    openCount.decrementAndGet();
                    throw e;
                }
            }
        }
        Log.d(TAG, "open atomic = " + openCount.get());
    }

    /**
     * Closes the helper and clears both fields without looking at openCount. releaseDb calls it
     * when the count reaches zero. It does nothing when no helper is open.
     */
    public synchronized void closeDb() {
        if( dbHelper != null){
            Log.d(TAG, "DB closed######");
            dbHelper.close();
            dbHelper = null;
            db = null;
        }
    }

    /**
     * Must be called exactly once for each openDb that returned normally. Otherwise the count
     * never gets back to zero and the connection stays open.
     */
    private synchronized void releaseDb() {
        Log.d(TAG, "Close db");
        if( openCount.decrementAndGet() == 0){
            closeDb();
        }
        Log.d(TAG, "close atomic = " + openCount.get());
    }

    /**
     * Runs three copy steps, cups, then drink records, then weights, each inside its own try. A
     * failing step is reported and the next one still runs, and the method returns false if any of
     * the three failed. The unit conversion at the end is reported on failure, but it does not
     * change the result.
     */
    public boolean mergeLegacyData(Context context) {
        boolean success = true;
        // One count is held across all three merges because they write through the shared db
        // without opening it themselves. If this open throws, the whole method throws before any
        // step runs.
        this.openDb(context);
        try {
            Log.d(WaterDBManager.class.getSimpleName(), "begain merge cups");
            AppInfo.log("mergeCups");
            mergeCups(context);
            Log.d(WaterDBManager.class.getSimpleName(), "end merge cups");
            GoogleAnalyticsHelper.sendEventWithDebug(context, "SyncManager",
                    "Merge", "step5", 0l);
        }catch (Exception e){
            TrackerLog.reportException(context, e, false);
            success = false;
        }

        try {
            Log.d(WaterDBManager.class.getSimpleName(), "begain merge drinkRecords");
            AppInfo.log("mergeDrinkRecords");
            mergeDrinkRecords(context);
            Log.d(WaterDBManager.class.getSimpleName(), "end merge drinkRecords");
            GoogleAnalyticsHelper.sendEventWithDebug(context, "SyncManager",
                    "Merge", "step6", 0l);
        }catch (Exception e){
            TrackerLog.reportException(context, e, false);
            success = false;
        }

        try {
            Log.d(WaterDBManager.class.getSimpleName(), "begain merge weights");
            AppInfo.log("mergeWeights");
            mergeWeights(context);
            Log.d(WaterDBManager.class.getSimpleName(), "end merge weights");
            GoogleAnalyticsHelper.sendEventWithDebug(context, "SyncManager",
                    "Merge", "step7", 0l);
        } catch(Exception e){
            TrackerLog.reportException(context, e, false);
            success = false;
        }

        // force all cups into the user's water unit
        releaseDb();
        // convertCupUnits opens and releases its own count, so the connection may close and reopen
        // between the merges and this step. The conversion runs after the merges so that the cups
        // and drinks just copied in are also moved into the user's unit.
        try {
            AppInfo.log("updateUnit");
            convertCupUnits(context, new Preferences(context).getUserWaterUnit());
            GoogleAnalyticsHelper.sendEventWithDebug(context, "SyncManager",
                    "Merge", "step8", 0l);
        }catch (Exception e){
            TrackerLog.reportException(context, e, false);
        }
        return success;
    }

    /**
     * Copies capacity and unit from the legacy cuptype rows onto the cups of this database that
     * have the same image. Legacy columns are read by position: 1 is the capacity as text, 2 the
     * unit, 3 the image tag.
     */
    private void mergeCups(Context context) {
        // Default capacities of the eight built-in cups, keyed by image tag. They match the rows
        // onCreate seeds, and convertCupUnits rebuilds the same two maps.
        HashMap<String,Double> ozCapacity = new HashMap<String,Double>(){{
            put("cup1",9.0); put("cup2",12.0); put("cup3",20.0);
            put("cup4",22.0); put("cup5",24.0); put("cup6",16.9);
            put("cup7",7.0); put("cup8",8.0);
        }};
        HashMap<String,Double> mlCapacity = new HashMap<String,Double>(){{
            put("cup1",300.0); put("cup2",400.0); put("cup3",600.0);
            put("cup4",700.0); put("cup5",800.0); put("cup6",500.0);
            put("cup7",100.0); put("cup8",150.0);
        }};
        CupTypeDbHelper dbHelper = new CupTypeDbHelper(context);
        SQLiteDatabase legacyDb = dbHelper.getReadableDatabase();
        Cursor cursor = legacyDb.query("cuptype", null, null, null, null, null, null);
        if( cursor != null){
            if( cursor.getCount() > 0 ){
                // All rows go in one transaction. A row that throws, for example one whose
                // capacity is not numeric, is logged and skipped, and the other rows are still
                // committed.
                db.beginTransaction();
                while( cursor.moveToNext()){
                    try{
                        ContentValues values = new ContentValues();
                        double capacity = Double.valueOf(cursor.getString(1));
                        String imageTag = cursor.getString(3);
                        if("OZ".equalsIgnoreCase(cursor.getString(2))){
                            // Both values are truncated to hundredths before they are compared,
                            // which absorbs small floating differences. For example, a stored
                            // 10.14 becomes 1014 and matches whenever the default ml capacity
                            // converts to anything from 10.14 up to just under 10.15 ounces.
                            int currentOz = (int)(100.0*capacity);
                            int convertedOz = (int)(UnitConversions.mlToOunces(mlCapacity.get(imageTag))*100);
                            // An ounce value converted from a default ml cup gets the exact default ounces.
                            if( currentOz == convertedOz ){
                                values.put("wateryield", ozCapacity.get(imageTag));
                            }else{
                                values.put("wateryield", capacity);
                            }
                        }else{
                            values.put("wateryield", capacity);
                        }
                        values.put("unit", cursor.getString(2));
                        // Rows are matched on image, not on id. Only cups whose image already
                        // exists here are changed, and legacy cups with other images are not
                        // added.
                        db.update("cuptype", values, "image=?", new String[]{imageTag});
                    }catch (Exception e){
                        AppInfo.log("cup(" + cursor.getString(1) + "," + cursor.getString(2) + "," + cursor.getString(3) + ")");
                        TrackerLog.reportException(context, e, false);
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            cursor.close();
        }
        // Closing this helper closes only the legacy connection; the shared db stays open for the
        // next merge step.
        dbHelper.close();
    }

    /**
     * Copies each legacy weight row into the weight table, keeping its id and date and normalizing
     * the weight to kilograms. Legacy columns by position: 0 id, 1 date, 2 weight text, 3 unit, 4
     * water target text.
     */
    private void mergeWeights(Context context) {
        WeightDbHelper dbHelper = new WeightDbHelper(context);
        SQLiteDatabase legacyDb = dbHelper.getReadableDatabase();
        Cursor cursor = legacyDb.query("weight", null, null, null, null, null, null);
        if( cursor != null){
            if( cursor.getCount() > 0 ){
                db.beginTransaction();
                // Kilograms per pound. For example, 150 lbs times this factor gives about 68.04
                // kg.
                double lbsToKg = 0.45359236001968384;
                while( cursor.moveToNext()){
                    try{
                        ContentValues values = new ContentValues();
                        // The legacy id is copied. If that id is already taken,
                        // SQLiteDatabase.insert returns -1 and the row is skipped without an
                        // exception.
                        values.put("_id", cursor.getInt(0));
                        values.put("date", cursor.getString(1));
                        String unit = cursor.getString(3);
                        double weight = Double.valueOf(cursor.getString(2));
                        if("lbs".equalsIgnoreCase(unit)) {
                            weight = weight*lbsToKg;
                        }
                        values.put("weight", weight);
                        // Every merged weight is labelled KG. Units other than lbs keep their
                        // number unchanged.
                        values.put("unit", "KG");
                        // The day's water target is copied without conversion. A non-numeric value
                        // throws here, and only this row is dropped.
                        values.put("wateryield", Double.valueOf(cursor.getString(4)));
                        db.insert("weight", null, values);
                    }catch (Exception e){
                        AppInfo.log("weight(" + cursor.getString(1) + "," + cursor.getString(2)
                                + "," + cursor.getString(3) + "," + cursor.getString(4)  + ")");
                        TrackerLog.reportException(context, e, false);
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            cursor.close();
        }
        dbHelper.close();
    }

    /**
     * Public, but it writes through the static db without opening it, so it must run while an
     * openDb is outstanding, as it does inside mergeLegacyData. Legacy columns by position: 0 id,
     * 1 date, 2 time, 3 unit, 4 image, 5 capacity, 6 water, 7 finish, 8 cup type.
     */
    public void mergeDrinkRecords(Context context) {
        Preferences prefs = new Preferences(context);

        DrinkWaterDbHelper dbHelper = new DrinkWaterDbHelper(context);
        SQLiteDatabase legacyDb = dbHelper.getReadableDatabase();

        Cursor cursor = legacyDb.query("drinkwaterinfo", null, null, null, null, null, null);

        if( cursor != null){
            if( cursor.getCount() > 0 ){
                db.beginTransaction();
                // Holds millilitres per ounce; dividing a millilitre amount by it gives ounces.
                double mlToOz = 29.573530197143555;
                while( cursor.moveToNext()){
                    try {
                        ContentValues values = new ContentValues();
                        // Ids are copied as they are. A clash makes insert return -1, and that row
                        // is skipped without an exception.
                        values.put("_id", cursor.getInt(0));
                        values.put("date", cursor.getString(1));
                        values.put("time", cursor.getString(2));
                        String unit = cursor.getString(3);
                        double wateryield = Double.valueOf(cursor.getString(5));
                        // Only wateryield is converted below; water and finish are stored as read.
                        double water = Double.valueOf(cursor.getString(6));
                        // The conversion depends on the user's current unit, not on the row's own
                        // unit column. A converted row is labelled OZ; otherwise the unit is copied
                        // as read. Legacy amounts are treated as ml:
                        // 300 / 29.5735 gives about 10.14.
                        if ("OZ".equalsIgnoreCase(prefs.getUserWaterUnit())) {
                            wateryield = wateryield / mlToOz;
                            unit = "OZ";
                        }
                        values.put("unit", unit);
                        values.put("image", cursor.getString(4));
                        values.put("wateryield", wateryield);
                        values.put("water", water);
                        values.put("finish", Double.valueOf(cursor.getString(7)));
                        values.put("cuptype", cursor.getInt(8));
                        db.insert("drinkwaterinfo", null, values);
                    }catch (Exception e){
                        AppInfo.log("drinkRecord(" + cursor.getString(1) + "," + cursor.getString(2)
                                + "," + cursor.getString(3) + "," + cursor.getString(4) + ","
                                + cursor.getString(5) + "," + cursor.getString(6)
                                + "," + cursor.getString(7) + "," + cursor.getString(8)  + ")");
                        TrackerLog.reportException(context, e, false);
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            cursor.close();
        }
        dbHelper.close();
    }

    /**
     * Stores capacity, unit and image. Returns the new row id, or -1 when SQLite rejects the
     * insert.
     */
    public long insertCup(Context context, Cup cup) {
        openDb(context);
        ContentValues values = new ContentValues();
        values.put("wateryield", cup.getCapacity());
        values.put("unit", cup.getUnit());
        values.put("image", cup.getImage());
        long id = db.insert("cuptype", null, values);
        releaseDb();
        return id;
    }

    /**
     * Get all the cups from db, sorted by number of usage
     */
    public List<Cup> getCupsByRepeats(Context context) {
        openDb(context);
        List<Cup> cups = new ArrayList<>();
        // The outer join keeps cups with no drinks and counts 0 for them. Grouping by image folds
        // cups that share an image into one row. Example: cup1 used five times and cup2 never
        // gives cup1 (5) before cup2 (0), and cups with equal counts come in no set order. Reading
        // columns 0 to 3 relies on cuptype.* starting with _id, wateryield, unit, image.
        String query = "SELECT cuptype.*,COUNT(drinkwaterinfo.image) AS repeats " +
                "FROM cuptype LEFT OUTER JOIN drinkwaterinfo " +
                "ON cuptype.image = drinkwaterinfo.image " +
                "GROUP BY cuptype.image ORDER by  repeats DESC";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if( cursor.getCount() > 0){
                while(cursor.moveToNext()){
                    Cup cup = new Cup();
                    cup.setId(cursor.getInt(0));
                    cup.setCapacity(cursor.getDouble(1));
                    cup.setUnit(cursor.getString(2));
                    cup.setImage(cursor.getString(3));
                    cups.add(cup);
                }
            }
            cursor.close();
        }
        releaseDb();
        return cups;
    }

    /**
     * Returns the cups in table order with no sorting, or an empty list when there are none.
     */
    public List<Cup> getAllCups(Context context) {
        openDb(context);
        List<Cup> cups = new ArrayList<>();
        String query = "SELECT * FROM cuptype";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if( cursor.getCount() > 0){
                while(cursor.moveToNext()){
                    Cup cup = new Cup();
                    cup.setId(cursor.getInt(0));
                    cup.setCapacity(cursor.getDouble(1));
                    cup.setUnit(cursor.getString(2));
                    cup.setImage(cursor.getString(3));
                    cups.add(cup);
                }
            }
            cursor.close();
        }
        releaseDb();
        return cups;
    }

    /**
     * Returns null when no cup has that id.
     */
    public Cup getCupById(Context context, String id) {
        openDb(context);
        Cup cup = null;
        Cursor c = db.query("cuptype", null, "_id= ?", new String[]{id}, null, null, null);
        if (c != null) {
            if (c.moveToNext()) {
                cup = new Cup();
                cup.setId(c.getInt(0));
                cup.setCapacity(c.getDouble(1));
                cup.setUnit(c.getString(2));
                cup.setImage(c.getString(3));
            }
            c.close();
        }
        releaseDb();
        return cup;
    }

    /**
     * Returns null, not an empty list, when no cup uses the image.
     */
    public List<Cup> getCupsByImage(Context context, String image) {
        openDb(context);
        List<Cup> cups = null;
        Cursor c = db.query("cuptype", null, "image= ?", new String[]{image}, null, null, null);
        if (c != null) {
            if( c.getCount() > 0 ){
                cups = new ArrayList<Cup>();
                while (c.moveToNext()) {
                    Cup cup = new Cup();
                    cup.setId(c.getInt(0));
                    cup.setCapacity(c.getDouble(1));
                    cup.setUnit(c.getString(2));
                    cup.setImage(c.getString(3));
                    cups.add(cup);
                }
            }
            c.close();
        }
        releaseDb();
        return cups;
    }

    /**
     * Removes only the cup row. Drink records that used its image are left unchanged.
     */
    public void deleteCup(Context context, int id) {
        openDb(context);
        db.delete("cuptype", "_id= ?", new String[]{"" + id});
        releaseDb();
    }

    /**
     * Rewrites capacity, unit and image of the row whose id matches the cup. An id not in the
     * table changes nothing.
     */
    public void updateCup(Context context, Cup cup) {
        openDb(context);
        ContentValues values = new ContentValues();
        values.put("wateryield", cup.getCapacity());
        values.put("unit", cup.getUnit());
        values.put("image", cup.getImage());
        db.update("cuptype", values, "_id= ?", new String[]{"" + cup.getId()});
        releaseDb();
    }

    /**
     * Moves every cup and every logged drink into the given unit. Any unit other than ML is
     * treated as OZ. Only rows not already in the target unit are touched, so a second run with
     * the same unit changes nothing.
     */
    public void convertCupUnits(Context context, String unit) {
        HashMap<String,Double> ozCapacity = new HashMap<String,Double>(){{
            put("cup1",9.0); put("cup2",12.0); put("cup3",20.0);
            put("cup4",22.0); put("cup5",24.0); put("cup6",16.9);
            put("cup7",7.0); put("cup8",8.0);
        }};
        HashMap<String,Double> mlCapacity = new HashMap<String,Double>(){{
            put("cup1",300.0); put("cup2",400.0); put("cup3",600.0);
            put("cup4",700.0); put("cup5",800.0); put("cup6",500.0);
            put("cup7",100.0); put("cup8",150.0);
        }};
        openDb(context);
        Cursor cursor = db.query("cuptype", null, null, null, null, null, null);
        if( cursor != null){
            if( cursor.getCount() > 0 ){
                db.beginTransaction();
                // When a built-in cup still holds exactly its default ounce capacity, for example
                // cup1 at 9.0, it gets its exact ml default back (300) rather than a computed
                // value. Any other capacity is converted arithmetically, which keeps round trips
                // of the defaults exact.
                if ("ML".equalsIgnoreCase(unit)) {
                    while( cursor.moveToNext()){
                        if( cursor.getString(2).equalsIgnoreCase("OZ")){
                            ContentValues values = new ContentValues();
                            double capacity = Double.valueOf(cursor.getString(1));
                            if( capacity == ozCapacity.get(cursor.getString(3))){
                                values.put("wateryield", mlCapacity.get(cursor.getString(3)));
                            }else{
                                values.put("wateryield", UnitConversions.ouncesToMl(capacity));
                            }
                            values.put("unit", "ML");
                            db.update("cuptype", values, "_id= ?", new String[]{cursor.getString(0)});
                        }
                    }
                }else{
                    while( cursor.moveToNext()){
                        // Mirror of the ML branch: a default ml capacity such as cup6 at 500
                        // becomes exactly 16.9 ounces, and other capacities are converted.
                        if( cursor.getString(2).equalsIgnoreCase("ML")){
                            ContentValues values = new ContentValues();
                            double capacity = Double.valueOf(cursor.getString(1));
                            if( capacity == mlCapacity.get(cursor.getString(3))){
                                values.put("wateryield", ozCapacity.get(cursor.getString(3)));
                            }else{
                                values.put("wateryield", UnitConversions.mlToOunces(capacity));
                            }
                            values.put("unit", "OZ");
                            db.update("cuptype", values, "_id= ?", new String[]{cursor.getString(0)});
                        }
                    }
                }

                db.setTransactionSuccessful();
                db.endTransaction();
            }
            cursor.close();
        }
        // Logged drinks follow the cups, as the totals and reports read every record in the user's unit.
        boolean toMl = "ML".equalsIgnoreCase(unit);
        // One statement converts the whole table by multiplying by the size of one source unit in
        // the target unit. With toMl true, each OZ row is multiplied by ouncesToMl(1) and
        // relabelled ML. UPPER lets units stored in either letter case match, and rows already in
        // the target unit are left alone.
        db.execSQL("UPDATE drinkwaterinfo SET wateryield = wateryield * ?, unit = ? WHERE UPPER(unit) = ?",
                new Object[]{toMl ? UnitConversions.ouncesToMl(1) : UnitConversions.mlToOunces(1),
                        toMl ? "ML" : "OZ", toMl ? "OZ" : "ML"});
        releaseDb();
    }

    /**
     * Capacity goes into wateryield and progress into finish, the names the readers below use.
     * Returns the row id, or -1 on failure.
     */
    public long insertDrinkRecord(Context context, DrinkRecord drinkRecord){
        openDb(context);
        ContentValues values = new ContentValues();
        values.put("date", drinkRecord.getDate());
        values.put("time", drinkRecord.getTime());
        values.put("unit", drinkRecord.getUnit());
        values.put("wateryield", drinkRecord.getCapacity());
        values.put("image", drinkRecord.getImage());
        values.put("water", drinkRecord.getWater());
        values.put("finish", drinkRecord.getProgress());
        values.put("cuptype", drinkRecord.getCupType());
        long id = db.insert("drinkwaterinfo", null, values);
        releaseDb();
        return id;
    }

    /**
     * Get one page of drink records, newest first; page counts from 0
     */
    public List<DrinkRecord> getDrinkRecordsPage(Context context, int page, int pageSize) {
        openDb(context);
        List<DrinkRecord> drinkRecords = null;
        // Example: pageSize 20 and page 2 skip 40 rows and return rows 41 to 60. The _id tie-break
        // after date and time keeps the order fixed for equal timestamps, so rows neither repeat
        // nor vanish between pages. Returns null when the page is empty.
        String query = "SELECT * FROM drinkwaterinfo ORDER BY date DESC, time DESC, _id DESC " +
                "LIMIT " + pageSize + " OFFSET " + (pageSize * page);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if( cursor.getCount() > 0){
                drinkRecords = new ArrayList<>();
                while(cursor.moveToNext()){
                    DrinkRecord drinkRecord = new DrinkRecord();
                    // These indexes follow the creation order of drinkwaterinfo: _id, date, time,
                    // unit, image, wateryield, water, finish, cuptype. The other full-row readers
                    // below use the same mapping.
                    drinkRecord.setId(cursor.getInt(0));
                    drinkRecord.setDate(cursor.getString(1));
                    drinkRecord.setTime(cursor.getString(2));
                    drinkRecord.setUnit(cursor.getString(3));
                    drinkRecord.setImage(cursor.getString(4));
                    drinkRecord.setCapacity(cursor.getDouble(5));
                    drinkRecord.setWater(cursor.getDouble(6));
                    drinkRecord.setProgress(cursor.getDouble(7));
                    drinkRecord.setCupType(cursor.getInt(8));
                    drinkRecords.add(drinkRecord);
                }
            }
            cursor.close();
        }
        releaseDb();
        return drinkRecords;
    }

    /**
     * COUNT(*) always yields one row, so this returns 0 for an empty table.
     */
    public int getDrinkRecordCount(Context context) {
        openDb(context);
        int count = 0;
        String query = "SELECT COUNT(*) FROM drinkwaterinfo";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if( cursor.moveToNext()){
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        releaseDb();
        return count;
    }

    public int countDrinkRecordsOnDate(Context context, String date) {
        openDb(context);
        int count = 0;
        // Counts by loading the matching rows and taking the cursor's size.
        Cursor cursor = db.query("drinkwaterinfo", null, "date=?", new String[]{date}, null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        releaseDb();
        return count;
    }

    /**
     * Returns 0 when the date has no records, because the grouped query then yields no row.
     */
    public int getMaxCupTypeOnDate(Context context, String date) {
        openDb(context);
        int cupType = 0;
        Cursor cursor = db.query("drinkwaterinfo", new String[]{"MAX(cuptype)"}, "date=?", new String[]{date},
                "date", null, null);
        if (cursor != null) {
            if( cursor.moveToNext()){
                cupType = cursor.getInt(0);
            }
            cursor.close();
        }
        releaseDb();
        return cupType;
    }

    public HashMap<String, Double> getDailyTotals(Context context) {
        openDb(context);
        HashMap<String, Double> dailyTotals = new HashMap<>();
        // Sum of wateryield for each date across all records, keyed by the date text. The SQL
        // sorts by date, but the HashMap does not keep that order.
        Cursor cursor = db.query("drinkwaterinfo", new String[]{"SUM(wateryield)", "date"},
                null, null , "date", null, "date");
        if (cursor != null) {
            while(cursor.moveToNext()){
                dailyTotals.put(cursor.getString(1), cursor.getDouble(0));
            }
            cursor.close();
        }
        releaseDb();
        return dailyTotals;
    }

    /**
     * Returns null when the date has no records. Rows come in table order.
     */
    public List<DrinkRecord> getDrinkRecordsByDate(Context context, String date) {
        openDb(context);
        List<DrinkRecord> drinkRecords = null;
        Cursor cursor = db.query("drinkwaterinfo", null, "date=?", new String[]{date},
                null, null, null);
        if (cursor != null) {
            if( cursor.getCount() > 0){
                drinkRecords = new ArrayList<DrinkRecord>();
                while(cursor.moveToNext()){
                    DrinkRecord drinkRecord = new DrinkRecord();
                    drinkRecord.setId(cursor.getInt(0));
                    drinkRecord.setDate(cursor.getString(1));
                    drinkRecord.setTime(cursor.getString(2));
                    drinkRecord.setUnit(cursor.getString(3));
                    drinkRecord.setImage(cursor.getString(4));
                    drinkRecord.setCapacity(cursor.getDouble(5));
                    drinkRecord.setWater(cursor.getDouble(6));
                    drinkRecord.setProgress(cursor.getDouble(7));
                    drinkRecord.setCupType(cursor.getInt(8));
                    drinkRecords.add(drinkRecord);
                }
            }
            cursor.close();
        }
        releaseDb();
        return drinkRecords;
    }

    public HashMap<String, Double> getMonthlyAverages(Context context, String rangeStart, String rangeEnd) {
        openDb(context);
        HashMap<String,Double> results = null;
        // The inner query gives one total per day that has records. The outer query averages those
        // totals for each calendar month, keyed as YYYY-MM-01. Days without records are absent, so
        // they do not lower the average: 1500 and 2500 on two days of one month give 2000. BETWEEN
        // compares the date text and includes both ends.
        StringBuilder query = new StringBuilder()
                .append("SELECT")
                .append(" AVG(consumed), strftime(\"%Y-%m-01\",date) AS month")
                .append(" FROM(")
                    .append("SELECT")
                        .append(" TOTAL(wateryield) AS consumed, date")
                        .append(" FROM drinkwaterinfo")
                        .append(" WHERE date BETWEEN ? AND ?")
                        .append(" GROUP BY date)")
                .append(" GROUP BY month ORDER BY month");
        // Unlike getDailyTotalsInRange, this returns an empty map, not null, when nothing matches.
        Cursor cursor = db.rawQuery(query.toString(), new String[]{rangeStart, rangeEnd});
        if( cursor != null){
            results = new HashMap<String,Double>();
            while(cursor.moveToNext()){
                results.put(cursor.getString(1),cursor.getDouble(0));
            }
            cursor.close();
        }
        releaseDb();
        return results;
    }

    public HashMap<String, Double> getMonthlyPercents(Context context, String rangeStart, String rangeEnd) {
        openDb(context);
        HashMap<String,Double> results = null;
        StringBuilder query = new StringBuilder();
        query.append("SELECT")
                .append(" AVG(percent), strftime(\"%Y-%m-01\",date) AS month ")
                .append(" FROM")
                .append(" (SELECT");
        // Ounce totals are multiplied by 29.5735296 ml per ounce, so the day's target in
        // weight.wateryield is always compared in ml. Example: 2000 ml against a target of 2500
        // gives 80.0; 50 oz gives 50*100*29.5735296/2500 = 59.147, rounded to 59.1.
        if(Preferences.getInstance(context).getUserWaterUnit().equalsIgnoreCase("ml")){
            query.append(" date,ROUND(TOTAL(wateryield)*100/");
        }else{
            query.append(" date,ROUND(TOTAL(wateryield)*100*29.5735296/");
        }
        // The target comes from the weight row with the same date. A day without one gets a NULL
        // percent, which AVG skips. Each day is rounded to one decimal before the monthly average.
        query.append("(SELECT wateryield FROM weight WHERE weight.date = drinkwaterinfo.date GROUP BY date),1)")
                .append(" AS percent")
                .append(" FROM drinkwaterinfo ")
                .append(" WHERE date BETWEEN ? AND ?")
                .append(" GROUP BY date)")
                .append(" GROUP BY month ORDER BY month");
        Cursor cursor = db.rawQuery(query.toString(), new String[]{rangeStart, rangeEnd});
        if( cursor != null){
            results = new HashMap<String,Double>();
            while(cursor.moveToNext()){
                results.put(cursor.getString(1),cursor.getDouble(0));
            }
            cursor.close();
        }
        releaseDb();
        return results;
    }

    public HashMap<String, Double> getDailyTotalsInRange(Context context, String rangeStart, String rangeEnd) {
        openDb(context);
        HashMap<String,Double> results = null;
        // Same daily sums as getDailyTotals, limited to an inclusive text range. Returns null
        // rather than an empty map when no day in the range has records.
        Cursor cursor = db.rawQuery("SELECT date,TOTAL(wateryield) FROM drinkwaterinfo WHERE date BETWEEN ? AND ? GROUP BY date ORDER BY date ASC",
                new String[]{rangeStart, rangeEnd});
        if( cursor != null){
            if( cursor.getCount() > 0 ){
                results = new HashMap<String,Double>();
                while(cursor.moveToNext()){
                    results.put(cursor.getString(0),cursor.getDouble(1));
                }
            }
            cursor.close();
        }
        releaseDb();
        return results;
    }

    /**
     * Same per-day percent as getMonthlyPercents, without monthly averaging. The ML form rounds to
     * whole percents and the OZ form to one decimal: 2000 ml against 2500 gives 80, and 50 oz
     * against 2500 gives 59.1. Returns null when no day in the range has records.
     */
    public HashMap<String, Double> getDailyPercents(Context context, String rangeStart, String rangeEnd) {
        openDb(context);
        HashMap<String,Double> results = null;
        Cursor cursor = null;
        if(Preferences.getInstance(context).getUserWaterUnit().equalsIgnoreCase("ML")){
            cursor = db.rawQuery("SELECT date,ROUND(TOTAL(wateryield)*100/(SELECT wateryield FROM weight WHERE weight.date = drinkwaterinfo.date GROUP BY date),0)" +
                    " FROM drinkwaterinfo WHERE date BETWEEN ? AND ? GROUP BY date ORDER BY date",
                    new String[]{rangeStart, rangeEnd});
        }else{
            cursor = db.rawQuery("SELECT date,ROUND(TOTAL(wateryield)*100*29.5735296/(SELECT wateryield FROM weight WHERE weight.date = drinkwaterinfo.date GROUP BY date),1) " +
                    "FROM drinkwaterinfo WHERE date BETWEEN ? AND ? GROUP BY date ORDER BY date",
                    new String[]{rangeStart, rangeEnd});
        }
        if( cursor != null){
            if( cursor.getCount() > 0 ){
                results = new HashMap<String,Double>();
                while(cursor.moveToNext()){
                    results.put(cursor.getString(0),cursor.getDouble(1));
                }
            }
            cursor.close();
        }
        releaseDb();
        return results;
    }

    /**
     * Get the last record on a date
     */
    public DrinkRecord getLastDrinkRecordOnDate(Context context, String date) {
        // Latest by time text on the date. Among records with the same time, the highest _id wins,
        // which is the one inserted last. Returns null when the date has none.
        openDb(context);
        DrinkRecord drinkRecord = null;
        Cursor cursor = db.query("drinkwaterinfo", null, "date=?", new String[]{date},
                null, null, "time DESC, _id DESC");
        if (cursor != null) {
            if( cursor.moveToNext()){
                drinkRecord = new DrinkRecord();
                drinkRecord.setId(cursor.getInt(0));
                drinkRecord.setDate(cursor.getString(1));
                drinkRecord.setTime(cursor.getString(2));
                drinkRecord.setUnit(cursor.getString(3));
                drinkRecord.setImage(cursor.getString(4));
                drinkRecord.setCapacity(cursor.getDouble(5));
                drinkRecord.setWater(cursor.getDouble(6));
                drinkRecord.setProgress(cursor.getDouble(7));
                drinkRecord.setCupType(cursor.getInt(8));
            }
            cursor.close();
        }
        releaseDb();
        return drinkRecord;
    }

    /**
     * Get the last record
     */
    public DrinkRecord getLatestDrinkRecord(Context context) {
        // Only one row is fetched. Ties on date and time go to the highest _id, and the result is
        // null for an empty table.
        openDb(context);
        DrinkRecord drinkRecord = null;
        Cursor cursor = db.query("drinkwaterinfo", null, null, null,
                null, null, "date DESC, time DESC, _id DESC", "1");
        if (cursor != null) {
            if( cursor.moveToNext()){
                drinkRecord = new DrinkRecord();
                drinkRecord.setId(cursor.getInt(0));
                drinkRecord.setDate(cursor.getString(1));
                drinkRecord.setTime(cursor.getString(2));
                drinkRecord.setUnit(cursor.getString(3));
                drinkRecord.setImage(cursor.getString(4));
                drinkRecord.setCapacity(cursor.getDouble(5));
                drinkRecord.setWater(cursor.getDouble(6));
                drinkRecord.setProgress(cursor.getDouble(7));
                drinkRecord.setCupType(cursor.getInt(8));
            }
            cursor.close();
        }
        releaseDb();
        return drinkRecord;
    }

    /**
     * Get the very first DrinkRecord for a given date and cup image
     */
    public DrinkRecord getDrinkRecordByDateAndImage(Context context, String date, String image) {
        // Ordered by _id, so this is the first match inserted, not necessarily the one with the
        // earliest time.
        openDb(context);
        DrinkRecord drinkRecord = null;
        Cursor cursor = db.query("drinkwaterinfo", null, "date= ? AND image =?", new String[]{date, image},
                null, null, "_id");
        if (cursor != null) {
            if( cursor.moveToNext()){
                drinkRecord = new DrinkRecord();
                drinkRecord.setId(cursor.getInt(0));
                drinkRecord.setDate(cursor.getString(1));
                drinkRecord.setTime(cursor.getString(2));
                drinkRecord.setUnit(cursor.getString(3));
                drinkRecord.setImage(cursor.getString(4));
                drinkRecord.setCapacity(cursor.getDouble(5));
                drinkRecord.setWater(cursor.getDouble(6));
                drinkRecord.setProgress(cursor.getDouble(7));
                drinkRecord.setCupType(cursor.getInt(8));
            }
            cursor.close();
        }
        releaseDb();
        return drinkRecord;
    }

    /**
     * TOTAL returns 0.0 rather than NULL when no rows match, so a date with no drinks gives 0. The
     * sum is read as a float.
     */
    public float getDailyTotal(Context context, String date) {
        openDb(context);
        float totalFinish = 0;
        String query = "SELECT TOTAL(wateryield) FROM drinkwaterinfo WHERE date = ?";
        Cursor cursor = db.rawQuery(query, new String[]{date});
        if( cursor != null){
            if( cursor.moveToNext()){
                totalFinish = cursor.getFloat(0);
            }
            cursor.close();
        }
        releaseDb();
        return totalFinish;
    }

    public List<CupRecordItem> getDrinkRecordItemsByDate(Context context, String date) {
        openDb(context);
        List<CupRecordItem> drinkRecordItems = null;
        // Only six columns are projected, so the indexes here differ from the full-row readers:
        // wateryield is 4 and image is 5. Water, progress and cup type keep their DrinkRecord
        // defaults. Each record is wrapped as an item with count 1, ordered by time, and null is
        // returned when the date has none.
        Cursor cursor = db.query("drinkwaterinfo", new String[]{"_id", "date", "time", "unit", "wateryield", "image"},
                "date= ?", new String[]{date}, null, null, "time");
        if (cursor != null) {
            if( cursor.getCount() > 0){
                drinkRecordItems = new ArrayList<CupRecordItem>();
                while(cursor.moveToNext()){
                    DrinkRecord drinkRecord = new DrinkRecord();
                    drinkRecord.setId(cursor.getInt(0));
                    drinkRecord.setDate(cursor.getString(1));
                    drinkRecord.setTime(cursor.getString(2));
                    drinkRecord.setUnit(cursor.getString(3));
                    drinkRecord.setCapacity(cursor.getDouble(4));
                    drinkRecord.setImage(cursor.getString(5));
                    CupRecordItem cupRecordItem = new CupRecordItem(drinkRecord,1);
                    drinkRecordItems.add(cupRecordItem);
                }
            }
            cursor.close();
        }
        releaseDb();
        return drinkRecordItems;
    }

    /** Get a drink record by id
     * @return the drinkRecord
     */
    public DrinkRecord getDrinkRecordById(Context context, String id) {
        // Reads columns by name, so this reader does not depend on column order. Returns null when
        // the id is absent.
        openDb(context);
        DrinkRecord drinkRecord = null;
        Cursor cursor = db.query("drinkwaterinfo", null, "_id=?", new String[]{id},
                null, null, null);
        if (cursor != null) {
            if( cursor.moveToNext()){
                drinkRecord = new DrinkRecord();
                drinkRecord.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                drinkRecord.setDate(cursor.getString(cursor.getColumnIndex("date")));
                drinkRecord.setTime(cursor.getString(cursor.getColumnIndex("time")));
                drinkRecord.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
                drinkRecord.setCapacity(cursor.getDouble(cursor.getColumnIndex("wateryield")));
                drinkRecord.setImage(cursor.getString(cursor.getColumnIndex("image")));
                drinkRecord.setWater(cursor.getDouble(cursor.getColumnIndex("water")));
                drinkRecord.setProgress(cursor.getDouble(cursor.getColumnIndex("finish")));
                drinkRecord.setCupType(cursor.getInt(cursor.getColumnIndex("cuptype")));
            }
            cursor.close();
        }
        releaseDb();
        return drinkRecord;
    }

    /**
     * Rewrites every data column of the row with the record's id, and _id is written with that
     * same value. Returns true when a row was changed.
     */
    public boolean updateDrinkRecord(Context context, DrinkRecord drinkRecord) {
        openDb(context);
        boolean result = false;
        ContentValues values = new ContentValues();
        values.put("date", drinkRecord.getDate());
        values.put("time", drinkRecord.getTime());
        values.put("unit", drinkRecord.getUnit());
        values.put("image", drinkRecord.getImage());
        values.put("wateryield", drinkRecord.getCapacity());
        values.put("water", drinkRecord.getWater());
        values.put("finish", drinkRecord.getProgress());
        values.put("cuptype", drinkRecord.getCupType());
        values.put("_id", drinkRecord.getId());
        int i = db.update("drinkwaterinfo", values, "_id=?", new String[]{"" + drinkRecord.getId()});
        if (i > 0) {
            result = true;
        }
        releaseDb();
        return result;
    }

    /**
     * Removes all records on the date. Their sync_info rows are not touched here.
     */
    public void deleteDrinkRecordsByDate(Context context, String date) {
        openDb(context);
        db.delete("drinkwaterinfo", "date=?", new String[]{date});
        releaseDb();
    }

    /**
     * True only when a row with that id existed and was removed.
     */
    public boolean deleteDrinkRecord(Context context, String id) {
        openDb(context);
        boolean result = false;
        int i = db.delete("drinkwaterinfo", "_id=?", new String[]{id});
        if (i > 0) {
            result = true;
        }
        releaseDb();
        return result;
    }

    /**
     * Single-day form of getDailyPercents, rounded to one decimal in both units. Returns 0 when
     * the date has no drink records, because no group row comes back.
     */
    public float getDailyPercent(Context context, String date) {
        openDb(context);
        float percent = 0.0f;
        Cursor cursor = null;
        if(Preferences.getInstance(context).getUserWaterUnit().equalsIgnoreCase("ML")){
            cursor = db.rawQuery("SELECT ROUND(TOTAL(wateryield)*100/(SELECT wateryield FROM weight WHERE weight.date = drinkwaterinfo.date GROUP BY date),1)" +
                    " FROM drinkwaterinfo WHERE date = ? GROUP BY date", new String[]{date});
        }else {
            cursor = db.rawQuery("SELECT ROUND(TOTAL(wateryield)*100*29.5735296/(SELECT wateryield FROM weight WHERE weight.date = drinkwaterinfo.date GROUP BY date),1)" +
                    " FROM drinkwaterinfo WHERE date = ? GROUP BY date", new String[]{date});
        }
        if( cursor != null){
            if( cursor.moveToNext()){
                percent = cursor.getFloat(0);
            }
            cursor.close();
        }
        releaseDb();
        return percent;
    }

    /**
     * Updates when a weight row already exists for the date and inserts otherwise, returning the
     * chosen call's result. The check and the write each open and release on their own.
     */
    public boolean saveWeight(Context context, WeightRecord weightRecord) {
        List<WeightRecord> weightRecords = this.getWeightsByDate(context, weightRecord.getDate());
        if (weightRecords != null && weightRecords.size() > 0) {
            return this.updateWeight(context, weightRecord);
        }
        return this.insertWeight(context, weightRecord);
    }

    /**
     * Stores the target settings as JSON text in reserved1TEXT, which the weight readers parse
     * back. Returns true when insert produced a row id, since insert returns -1 on failure.
     */
    public boolean insertWeight(Context context, WeightRecord weightRecord) {
        openDb(context);
        ContentValues values = new ContentValues();
        values.put("date", weightRecord.getDate());
        values.put("weight", weightRecord.getWeight());
        values.put("unit", weightRecord.getUnit());
        values.put("wateryield", weightRecord.getCapacity());
        values.put("reserved1TEXT", JsonConverter.weightSettingToString(weightRecord.getTarget()));
        long id = db.insert("weight", null, values);
        releaseDb();
        return (id > 0);
    }

    /**
     * Uses the inclusive text range YYYY-01-01 to YYYY-12-31 with one row per date. The settings
     * column is not read, so these records carry no target. Returns an empty list, not null, when
     * the year has none.
     */
    public List<WeightRecord> getWeightsByYear(Context context, String year) {
        openDb(context);
        List<WeightRecord> weightRecords = null;
        Cursor cursor = db.query("weight", null, "date BETWEEN ? AND ?", new String[]{year + "-01-01", year + "-12-31"},
                "date", null, "date");
        if (cursor != null) {
            weightRecords = new ArrayList<>();
            while (cursor.moveToNext()) {
                WeightRecord weightRecord = new WeightRecord();
                weightRecord.setId(cursor.getInt(0));
                weightRecord.setDate(cursor.getString(1));
                weightRecord.setWeight(cursor.getDouble(2));
                weightRecord.setUnit(cursor.getString(3));
                weightRecord.setCapacity(cursor.getDouble(4));
                weightRecords.add(weightRecord);
            }
            cursor.close();
        }
        releaseDb();
        return weightRecords;
    }

    /**
     * Filtering on one date and grouping by that date yields at most one record. The list is empty
     * when the date has no weight.
     */
    public List<WeightRecord> getWeightsByDate(Context context, String date) {
        openDb(context);
        List<WeightRecord> weightRecords = null;
        Cursor cursor = db.query("weight", null, "date=?", new String[]{date},
                "date", null, "_id DESC");
        if (cursor != null) {
            weightRecords = new ArrayList<>();
            while (cursor.moveToNext()) {
                WeightRecord weightRecord = new WeightRecord();
                weightRecord.setId(cursor.getInt(0));
                weightRecord.setDate(cursor.getString(1));
                weightRecord.setWeight(cursor.getDouble(2));
                weightRecord.setUnit(cursor.getString(3));
                weightRecord.setCapacity(cursor.getDouble(4));
                // Column 5 is reserved1TEXT, where insertWeight and updateWeight keep the JSON
                // target. An empty value, the column default, gets a computed target.
                String settings = cursor.getString(5);
                if (!"".equals(settings)) {
                    WaterIntakeSettings weightSetting = JsonConverter.stringToWeightSetting(settings);
                    if (weightSetting == null) {// unreadable settings fall back to a default target
                        weightSetting = createDefaultTarget(context, weightRecord);
                    }
                    weightRecord.setTarget(weightSetting);
                } else {
                    weightRecord.setTarget(createDefaultTarget(context, weightRecord));
                }
                weightRecords.add(weightRecord);
            }
            cursor.close();
        }
        releaseDb();
        return weightRecords;
    }

    /**
     * Splits the day's stored target into a weight-based part from weightToCapacity and an
     * adjustment holding the rest. An adjustment below 50 in ML mode, or below ouncesToMl(5) in OZ
     * mode, is folded back, and that includes any negative one: the whole stored target becomes
     * the weight part and the adjustment is 0. Example in ML with a weight part of 2100: stored
     * 2130 gives 2130 and 0, while stored 2400 keeps 2100 and 300.
     */
    private WaterIntakeSettings createDefaultTarget(Context context, WeightRecord weightRecord) {
        WaterIntakeSettings target = new WaterIntakeSettings();
        target.setWeightCapacity(UnitConversions.weightToCapacity(weightRecord.getWeight()));
        target.setAdjustment(weightRecord.getCapacity() - target.getWeightCapacity());
        if( Preferences.getInstance(context).getUserWaterUnit().equalsIgnoreCase("ML")){
            if( target.getAdjustment() < 50){
                target.setWeightCapacity(weightRecord.getCapacity());
                target.setAdjustment(0);
            }
        }else{
            if( target.getAdjustment() < UnitConversions.ouncesToMl(5)){
                target.setWeightCapacity(weightRecord.getCapacity());
                target.setAdjustment(0);
            }
        }
        return target;
    }

    public List<WeightRecord> getClosestWeight(Context context, String date) {
        openDb(context);
        List<WeightRecord> weightRecords = null;
        // The interval is the absolute distance in days from the given date. A row whose date does
        // not parse gets a NULL interval, and NULL != '' is not true, so that row is dropped. Ties
        // go to the earlier date: with the given date on day 10, weights on days 8 and 12 are both
        // 2 away, and day 8 wins. The list holds at most one record.
        String query = "SELECT *,ABS(JULIANDAY(DATE(date)) -JULIANDAY(DATE(?))) AS interval" +
                " FROM weight WHERE interval != ''" +
                " GROUP BY date ORDER BY interval ASC,date ASC LIMIT 1";
        Cursor cursor = db.rawQuery(query, new String[]{date});
        if (cursor != null) {
            weightRecords = new ArrayList<>();
            while (cursor.moveToNext()) {
                WeightRecord weightRecord = new WeightRecord();
                weightRecord.setId(cursor.getInt(0));
                weightRecord.setDate(cursor.getString(1));
                weightRecord.setWeight(cursor.getDouble(2));
                weightRecord.setUnit(cursor.getString(3));
                weightRecord.setCapacity(cursor.getDouble(4));
                String settings = cursor.getString(5);
                if (!"".equals(settings)) {
                    WaterIntakeSettings weightSetting = JsonConverter.stringToWeightSetting(settings);
                    if (weightSetting == null) {// unreadable settings fall back to a default target
                        weightSetting = createDefaultTarget(context, weightRecord);
                    }
                    weightRecord.setTarget(weightSetting);
                } else {
                    weightRecord.setTarget(createDefaultTarget(context, weightRecord));
                }
                weightRecords.add(weightRecord);
            }
            cursor.close();
        }
        releaseDb();
        return weightRecords;
    }

    public List<WeightRecord> getWeightsAfter(Context context, String date) {
        // Returns one record per date strictly after the given date, earliest first, and an empty
        // list when there are none.
        return getWeightsBeside(context, date, "interval > 0 GROUP BY date ORDER BY date ASC");
    }

    /**
     * One record per date strictly before the given date, latest first.
     */
    public List<WeightRecord> getWeightsBefore(Context context, String date) {
        return getWeightsBeside(context, date, "interval < 0 GROUP BY date ORDER BY date DESC");
    }

    /**
     * The condition is appended verbatim after WHERE, so it carries the grouping and ordering too;
     * only the two fixed strings above are passed in.
     */
    private List<WeightRecord> getWeightsBeside(Context context, String date, String condition) {
        openDb(context);
        List<WeightRecord> weightRecords = null;
        // Only strictly later (or earlier) dates are returned. A weight on the given date itself
        // has interval 0 and is excluded, as are rows with unparsable dates. GROUP BY date yields
        // one row per date.
        String query = "SELECT *, (JULIANDAY(DATE(date)) - JULIANDAY(DATE(?))) AS interval " +
                "FROM weight where " + condition;
        Cursor cursor = db.rawQuery(query, new String[]{date});
        if (cursor != null) {
            weightRecords = new ArrayList<>();
            while (cursor.moveToNext()) {
                WeightRecord weightRecord = new WeightRecord();
                weightRecord.setId(cursor.getInt(0));
                weightRecord.setDate(cursor.getString(1));
                weightRecord.setWeight(cursor.getDouble(2));
                weightRecord.setUnit(cursor.getString(3));
                weightRecord.setCapacity(cursor.getDouble(4));
                String settings = cursor.getString(5);
                if (!"".equals(settings)) {
                    WaterIntakeSettings weightSetting = JsonConverter.stringToWeightSetting(settings);
                    if (weightSetting == null) {// unreadable settings fall back to a default target
                        weightSetting = createDefaultTarget(context, weightRecord);
                    }
                    weightRecord.setTarget(weightSetting);
                } else {
                    weightRecord.setTarget(createDefaultTarget(context, weightRecord));
                }
                weightRecords.add(weightRecord);
            }
            cursor.close();
        }
        releaseDb();
        return weightRecords;
    }

    public boolean updateWeight(Context context, WeightRecord weightRecord) {
        openDb(context);
        boolean result = false;
        ContentValues values = new ContentValues();
        values.put("date", weightRecord.getDate());
        values.put("weight", weightRecord.getWeight());
        values.put("unit", weightRecord.getUnit());
        values.put("wateryield", weightRecord.getCapacity());
        values.put("reserved1TEXT", JsonConverter.weightSettingToString(weightRecord.getTarget()));
        // Matches on date rather than _id, so every row with that date gets the new values.
        // Returns true when any row changed.
        int i = db.update("weight", values, "date=?", new String[]{weightRecord.getDate()});
        releaseDb();
        result = (i > 0);
        return result;
    }

    // Sync
    /**
     * Insert sync info into db
     * @param syncInfo sync info
     */
    public long insertSyncInfo(Context context, DrinkRecordLink syncInfo) {
        // The partner column is always the package constant from Actions.FitnessPackages. uuid is
        // written only when set and update_time only when non-zero, so those columns stay NULL
        // otherwise. Returns the row id, or -1.
        openDb(context);
        ContentValues values = new ContentValues();
        values.put("create_time", syncInfo.getCreateTime());
        values.put("sync_status", syncInfo.getSyncStatus());
        values.put("partner", Actions.FitnessPackages.sHealthPackage);
        values.put("drink_id", syncInfo.getDrinkRecordId());
        if( syncInfo.getUuid() != null ){
            values.put("uuid", syncInfo.getUuid());
        }
        if( syncInfo.getUpdateTime() != 0){
            values.put("update_time", syncInfo.getUpdateTime());
        }
        long id = db.insert("sync_info", null, values);
        releaseDb();
        return id;
    }

    /**
     * Update sync info by its drink record id
     * @param syncInfo sync info
     */
    public boolean updateSyncInfo(Context context, DrinkRecordLink syncInfo) {
        openDb(context);
        boolean result;
        ContentValues values = new ContentValues();
        values.put("create_time", syncInfo.getCreateTime());
        values.put("sync_status", syncInfo.getSyncStatus());
        values.put("partner", Actions.FitnessPackages.sHealthPackage);
        values.put("drink_id", syncInfo.getDrinkRecordId());
        if( syncInfo.getUuid() != null ){
            values.put("uuid", syncInfo.getUuid());
        }
        // Unlike insertSyncInfo, update_time is written even when it is zero. Every row with the
        // record's drink_id is updated, and the method returns true when any changed.
        values.put("update_time", syncInfo.getUpdateTime());
        int i = db.update("sync_info", values,drinkIdClause(),
                new String[]{syncInfo.getDrinkRecordId() + ""});
        result = (i > 0);
        releaseDb();
        return result;
    }

    /**
     * Takes the first row for the drink id, and the result carries the argument as its id. Returns
     * null when there is no row.
     */
    public DrinkRecordLink getSyncInfoByDrinkId(Context context, long drinkId) {
        DrinkRecordLink syncInfo = null;
        openDb(context);
        Cursor cursor = db.query("sync_info", null, drinkIdClause(),
                new String[]{drinkId + ""}, null, null, null, "1");
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                syncInfo = new DrinkRecordLink();
                syncInfo.setDrinkRecordId(drinkId);
                syncInfo.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                syncInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
                syncInfo.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
                syncInfo.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")));
            }
            cursor.close();
        }
        releaseDb();
        return syncInfo;
    }

    /**
     * Looks a link up by its uuid and returns null when no row has it.
     */
    public DrinkRecordLink getSyncInfoByUuid(Context context, String uuid) {
        DrinkRecordLink syncInfo = null;
        openDb(context);
        Cursor cursor = db.query("sync_info", null, uuidClause(),
                new String[]{uuid}, null, null, null, "1");
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                syncInfo = new DrinkRecordLink();
                syncInfo.setDrinkRecordId(cursor.getInt(cursor.getColumnIndex("drink_id")));
                syncInfo.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                syncInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
                syncInfo.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
                syncInfo.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")));
            }
            cursor.close();
        }
        releaseDb();
        return syncInfo;
    }

    /**
     * Get sync info list by status
     * @param syncStatus sync status
     * @return sync info list
     */
    public List<DrinkRecordLink> getSyncInfoByStatus(Context context, int syncStatus) {
        // Returns null, not an empty list, when no row has the status. Each result gets the status
        // from the argument rather than from the row.
        openDb(context);
        List<DrinkRecordLink> syncInfoList = null;
        Cursor cursor = db.query("sync_info", null, syncStatusClause(),
                new String[]{syncStatus + ""}, null, null, null);
        if (cursor != null) {
            if(cursor.getCount() > 0){
                syncInfoList = new ArrayList<>();
                while(cursor.moveToNext()){
                    DrinkRecordLink syncInfo;
                    syncInfo = new DrinkRecordLink();
                    syncInfo.setDrinkRecordId(cursor.getLong(cursor.getColumnIndex("drink_id")));
                    syncInfo.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                    syncInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
                    syncInfo.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
                    syncInfo.setSyncStatus(syncStatus);
                    syncInfoList.add(syncInfo);
                }
            }
            cursor.close();
        }
        releaseDb();
        return syncInfoList;
    }

    /**
     * Delete the sync info by drink record id
     * @param drinkRecordId drink record id
     */
    public boolean deleteSyncInfo(Context context, long drinkRecordId) {
        // Removes every link for the drink id and returns true if there was at least one.
        openDb(context);
        boolean result;
        int i = db.delete("sync_info", drinkIdClause(),
                new String[]{drinkRecordId + ""});
        result = (i > 0);
        releaseDb();
        return result;
    }

    /**
     * Returns false when the table was already empty.
     */
    public boolean deleteAllSyncInfo(Context context) {
        openDb(context);
        boolean result;
        int i = db.delete("sync_info", null, null);
        result = (i > 0);
        releaseDb();
        return result;
    }

    /**
     * Get the sync info of all drink records on a date
     */
    public List<DrinkRecordLink> getUnsyncedRecords(Context context, String date) {
        // Filters only by date: it returns every sync row whose drink record falls on the date,
        // whatever its sync_status. Drink records with no sync row are not included. The list is
        // empty, never null, when nothing matches.
        List<DrinkRecordLink> unsyncedRecordList = new ArrayList<>();
        openDb(context);
        Cursor cursor = db.rawQuery(buildUnsyncedQuery(), new String[]{date});
        if( cursor != null ) {
            if(cursor.getCount()>0) {
                while( cursor.moveToNext()){
                    DrinkRecordLink syncInfo = new DrinkRecordLink();
                    syncInfo.setDrinkRecordId(cursor.getLong(cursor.getColumnIndex("drink_id")));
                    syncInfo.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                    syncInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
                    syncInfo.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
                    syncInfo.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")));
                    unsyncedRecordList.add(syncInfo);
                }
            }
            cursor.close();
        }
        releaseDb();
        return unsyncedRecordList;
    }

    /**
     * An inner join written as a comma join with the condition in WHERE; the one placeholder is
     * bound to the drink record date.
     */
    private String buildUnsyncedQuery() {
        return "SELECT " + ("syncRecord.*")
                + " FROM " + ("sync_info") + " AS syncRecord,"
                + ("drinkwaterinfo") + " AS drinkRecord "
                + "WHERE drinkRecord." + ("date") + " = ?"
                + " AND " + ("syncRecord.") + ("drink_id") + " = "
                    + ("drinkRecord.") + ("_id")
                ;
    }

    /**
     * Returns null for a null or empty column name; the three callers below always pass a fixed
     * name.
     */
    private String buildEqualsClause(String column) {
        if( column != null && !"".equals(column)) {
            return column + " = ?";
        }
        return null;
    }

    private String uuidClause() {
        return buildEqualsClause("uuid");
    }

    @NonNull
    private String drinkIdClause() {
        return buildEqualsClause("drink_id");
    }

    private String syncStatusClause() {
        return buildEqualsClause("sync_status");
    }

    /**
     * Opens Water.db at schema version 2. The context is kept so that onCreate can read the user's
     * preferences.
     */
    private static class WaterDBHelper extends SQLiteOpenHelper {
        private Context context;
        public WaterDBHelper(Context context) {
            super(context,"Water.db",null,2);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column order of each CREATE TABLE here is what the readers above rely on when
            // they read by index.
            AppInfo.log("WaterDBCreate");
            // each table carries three reserved text columns
            db.execSQL("CREATE TABLE cuptype(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "wateryield REAL, unit TEXT, image TEXT," +
                    " reserved1TEXT TEXT DEFAULT ''," +
                    " reserved2TEXT TEXT DEFAULT ''," +
                    " reserved3TEXT TEXT DEFAULT '')");
            // The seed cups use the user's unit at creation time, with the same defaults as the
            // maps in mergeCups and convertCupUnits.
            Preferences preferences = new Preferences(context);
            String unit = preferences.getUserWaterUnit();
            if( unit.equalsIgnoreCase("ML")){
                db.execSQL("INSERT INTO cuptype(wateryield,unit,image) VALUES(300,'ML','cup1')");
                db.execSQL("INSERT INTO cuptype(wateryield,unit,image) VALUES(400,'ML','cup2')");
                db.execSQL("INSERT INTO cuptype(wateryield,unit,image) VALUES(600,'ML','cup3')");
                db.execSQL("INSERT INTO cuptype(wateryield,unit,image) VALUES(700,'ML','cup4')");
                db.execSQL("INSERT INTO cuptype(wateryield,unit,image) VALUES(800,'ML','cup5')");
                db.execSQL("INSERT INTO cuptype(wateryield,unit,image) VALUES(500,'ML','cup6')");
                db.execSQL("INSERT INTO cuptype(wateryield,unit,image) VALUES(100,'ML','cup7')");
                db.execSQL("INSERT INTO cuptype(wateryield,unit,image) VALUES(150,'ML','cup8')");
            }else{
                db.execSQL("INSERT INTO cuptype(wateryield,unit,image) VALUES(9,'OZ','cup1')");
                db.execSQL("INSERT INTO cuptype(wateryield,unit,image) VALUES(12,'OZ','cup2')");
                db.execSQL("INSERT INTO cuptype(wateryield,unit,image) VALUES(20,'OZ','cup3')");
                db.execSQL("INSERT INTO cuptype(wateryield,unit,image) VALUES(22,'OZ','cup4')");
                db.execSQL("INSERT INTO cuptype(wateryield,unit,image) VALUES(24,'OZ','cup5')");
                db.execSQL("INSERT INTO cuptype(wateryield,unit,image) VALUES(16.9,'OZ','cup6')");
                db.execSQL("INSERT INTO cuptype(wateryield,unit,image) VALUES(7,'OZ','cup7')");
                db.execSQL("INSERT INTO cuptype(wateryield,unit,image) VALUES(8,'OZ','cup8')");
            }

            db.execSQL("CREATE TABLE drinkwaterinfo(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "date TEXT, time TEXT, unit TEXT, image TEXT, wateryield REAL, water REAL, " +
                    "finish REAL, cuptype INT," +
                    " reserved1TEXT TEXT DEFAULT ''," +
                    " reserved2TEXT TEXT DEFAULT ''," +
                    " reserved3TEXT TEXT DEFAULT '')");

            // weight setting
            db.execSQL("CREATE TABLE weight(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "date TEXT, weight REAL, unit TEXT, wateryield REAL," +
                    " reserved1TEXT TEXT DEFAULT ''," +
                    " reserved2TEXT TEXT DEFAULT ''," +
                    " reserved3TEXT TEXT DEFAULT '')");

            createSyncTable(db);

            // When the clear-data flag is set, creating the tables only resets that flag;
            // otherwise the stored data version is set to 0.
            if (preferences.isClearData()) {
                preferences.setClearData(false);
            } else {
                preferences.setDataVersion(0);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version-1 database has no sync_info table, while fresh installs get it from
            // onCreate, so both paths end at version 2 with the table.
            if (oldVersion < 2) {
                createSyncTable(db);
            }
        }

        private void createSyncTable(SQLiteDatabase db) {
            String sql = buildSyncTableSql();
            db.execSQL(sql);
        }

        /**
         * Defines the columns of sync_info that the sync methods read by name: uuid, create_time,
         * update_time, partner, sync_status and drink_id, plus reserved text columns.
         */
        private String buildSyncTableSql() {
            SqlTableBuilder builder = new SqlTableBuilder();
            builder.setTableName("sync_info");
            builder.addColumn(new SqlTableBuilder.Column("_id", "INTEGER", true));
            builder.addColumn(new SqlTableBuilder.Column("uuid", "TEXT"));
            builder.addColumn(new SqlTableBuilder.Column("create_time", "INTEGER"));
            builder.addColumn(new SqlTableBuilder.Column("update_time", "INTEGER"));
            builder.addColumn(new SqlTableBuilder.Column("partner", "TEXT"));
            builder.addColumn(new SqlTableBuilder.Column("sync_status", "INTEGER"));
            builder.addColumn(new SqlTableBuilder.Column("drink_id", "INTEGER"));
            builder.addColumn(new SqlTableBuilder.Column("reserved1TEXT", "TEXT"));
            builder.addColumn(new SqlTableBuilder.Column("reserved2TEXT", "TEXT"));
            builder.addColumn(new SqlTableBuilder.Column("reserved3TEXT", "TEXT"));
            builder.addColumn(new SqlTableBuilder.Column("reserved4", "TEXT"));
            builder.addColumn(new SqlTableBuilder.Column("reserved5", "TEXT"));
            builder.addColumn(new SqlTableBuilder.Column("reserved6", "TEXT"));
            builder.addColumn(new SqlTableBuilder.Column("reserved7", "TEXT"));
            builder.addColumn(new SqlTableBuilder.Column("reserved8", "TEXT"));
            builder.addColumn(new SqlTableBuilder.Column("reserved9", "TEXT"));
            builder.addColumn(new SqlTableBuilder.Column("reserved10", "TEXT"));
            return builder.toSql();
        }
    }
}
