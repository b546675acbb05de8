/*
 * Runs queued sync requests between the local water database and S Health on the service's worker
 * thread. For each intent it checks the sync preference and obtains the shared SHealthManager
 * client. It then registers a local broadcast receiver and blocks on a ConditionVariable until the
 * client is connected; the receiver opens that condition when a partner-connect broadcast names
 * the S Health package. The intent action, together with a per-direction preference, then picks
 * one routine: drink links are pushed, updated or deleted according to their numeric sync status;
 * water and weight are read back and merged locally; or weight is uploaded. Each routine sends its
 * outcome messages to both Logcat and the TrackerLog service.
 */
package com.seltavio.drinkwaterpro.shealth;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.ConditionVariable;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.seltavio.common.App;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.model.DrinkRecord;
import com.seltavio.drinkwaterpro.model.DrinkRecordLink;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.util.Actions;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.DecimalCompare;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.UnitConversions;
import com.seltavio.drinkwaterpro.util.WearSync;
import com.seltavio.drinkwaterpro.util.ReminderHelper;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SHealthSyncService extends IntentService {
    /**
     * Hand-off between the worker thread in onHandleIntent and the broadcast receiver. It is
     * closed before each connection check and opened by the receiver, so block() in
     * waitOnCondition returns only after a matching connect broadcast.
     */
    private final ConditionVariable connectionCondition = new ConditionVariable();
    /**
     * Non-null exactly while registered with LocalBroadcastManager. registerSyncReceiver and
     * unregisterSyncReceiver test this field, so repeated calls register once and unregister once.
     */
    private BroadcastReceiver receiver;
    /**
     * Shared client from SHealthManager.getInstance. It is filled either in the constructor or in
     * onHandleIntent, and every sync routine relies on it being set before it runs.
     */
    private SHealthManager healthClient;
    private final String tag = "SHealthSyncService";
    /**
     * Second log sink next to Logcat; the routines mirror their Log.d messages here through
     * logToService.
     */
    private TrackerLog trackerLog;

    /**
     * No-argument constructor used when the system creates the service; it passes the fixed worker
     * thread name on.
     */
    public SHealthSyncService() {
        this("SHealthSyncService");
    }

    public SHealthSyncService(String name) {
        super(name);
        // Uses the application context rather than this, because the service's own base context is
        // not attached yet while its constructor runs.
        trackerLog = TrackerLog.getInstance(App.getInstance().getContext());
        // The client and receiver are set up here if sync is enabled when the service is
        // constructed, and otherwise in onHandleIntent once the same preference is enabled.
        if (Preferences.getInstance(App.getInstance().getContext()).isSyncWithShealth()) {
            if (healthClient == null)
                healthClient = SHealthManager.getInstance(App.getInstance().getContext());
            registerSyncReceiver();
        }
    }

    /**
     * Registers a local receiver for the partner-connect action. It opens the condition only when
     * the broadcast's partner extra equals the S Health package string, so connect broadcasts for
     * other partners leave a waiting sync blocked.
     */
    private void registerSyncReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // hasExtra is tested first and the constant is the receiver of equals, so a
                    // missing or null extra simply fails the test.
                    if (intent.hasExtra(Actions.extraPartner) && Actions.FitnessPackages.sHealthPackage.equals(intent.getStringExtra(Actions.extraPartner))) {
                        signalCondition(connectionCondition);
                    }
                }
            };
            LocalBroadcastManager.getInstance(App.getInstance().getContext()).registerReceiver(receiver, new IntentFilter(Actions.partnerConnectAction));
        }
    }


    /**
     * Removes the receiver from LocalBroadcastManager and clears the field, so a later
     * registerSyncReceiver call registers a fresh one.
     */
    private void unregisterSyncReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(App.getInstance().getContext()).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Runs once the IntentService has finished its queue. Unregistering here keeps the anonymous
     * receiver, which holds a reference to this service, from staying registered after it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterSyncReceiver();
        Log.d(tag, "Destroy");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so blocking for the
     * connection here does not hold the main thread. Intents sent in the meantime queue behind the
     * current one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            try {
                Preferences pref = Preferences.getInstance(this);
                // The preference is read again for every intent, so turning sync off also affects
                // intents that are already queued.
                if (!pref.isSyncWithShealth()) {
                    Log.d(tag, "Not sync with SHealth yet.");
                } else {
                    // Repeats the constructor's setup for the case where sync was turned on after
                    // the service was constructed; both steps do nothing when they are already
                    // done.
                    if (healthClient == null)
                        healthClient = SHealthManager.getInstance(App.getInstance().getContext());
                    registerSyncReceiver();
                    if (waitForConnection())
                        return;

                    // Checked again after the wait, because the preference can change while the
                    // thread is blocked.
                    if (!pref.isSyncWithShealth())
                        return;
                    Log.d(tag, "Connected with S Health, start sync....");
                    // An action runs only when its matching read or write preference is on;
                    // delete, update and delete-all all depend on the write-water flag. For
                    // example, a write action with write-water off matches no branch, and the
                    // intent ends without doing anything. The weight sync action has no preference
                    // test here because syncWeight checks both flags itself.
                    final String action = intent.getAction();
                    if ("com.seltavio.drinkwaterpro.action.sync_water_intake_read".equals(action) && pref.isReadWaterFromShealth()) {
                        readWaterIntakes();

                    } else if ("com.seltavio.drinkwaterpro.action.sync_water_intake_write".equals(action) && pref.isWriteWaterToShealth()) {
                        uploadDrinkRecords();

                    } else if ("com.seltavio.drinkwaterpro.action.sync.weight_read".equals(action) && pref.isReadWeightFromShealth()) {
                        readWeight();

                    } else if ("com.seltavio.drinkwaterpro.action.sync_weight_write".equals(action) && pref.isWriteWeightToShealth()) {
                        uploadWeight();

                    } else if ("com.seltavio.drinkwaterpro.action.sync_water_intake_delete".equals(action) && pref.isWriteWaterToShealth()) {
                        deleteWaterIntakes();

                    } else if ("com.seltavio.drinkwaterpro.action.sync_water_intake_update".equals(action) && pref.isWriteWaterToShealth()){
                        updateWaterIntakes();

                    } else if ("com.seltavio.drinkwaterpro.action.sync_water_intake_delete_all".equals(action) && pref.isWriteWaterToShealth()) {
                        deleteAllWaterIntakes();

                    } else if (Actions.syncWeightAction.equals(action)) {
                        syncWeight();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Pushes locally edited drinks. Every link stored with sync status 3 is sent, together with
     * its drink record, to updateWaterIntake. When the result status is 1 the link is set to 4 and
     * written back. A failed remote update leaves the link at 3, so the next update intent picks
     * it up again.
     */
    private void updateWaterIntakes(){
        Context context = getApplicationContext();
        WaterDBManager mgr = WaterDBManager.getInstance();
        List<DrinkRecordLink> records = mgr.getSyncInfoByStatus(context, 3);
        Log.d(tag, "Update water intake record in S Health");
        trackerLog.logToService("Update water intake record in S Health");
        if (records != null && records.size() > 0) {
            for (DrinkRecordLink link : records) {
                // getDrinkRecordById takes the id as a string, so the numeric id is joined with an
                // empty string to convert it.
                DrinkRecord record = mgr.getDrinkRecordById(context, link.getDrinkRecordId() + "");
                HealthResultHolder.BaseResult result = healthClient.updateWaterIntake(link, record);
                if (result != null && result.getStatus() == 1) {
                    Log.d(tag, "Update water intake record success:" + link.getDrinkRecordId());
                    trackerLog.logToService("Update water intake record success:" + link.getDrinkRecordId());
                    link.setSyncStatus(4);
                    if (mgr.updateSyncInfo(context, link)) {
                        Log.d(tag, "Update water intake sync record success:" + link.getDrinkRecordId());
                        trackerLog.logToService( "Update water intake sync record success:" + link.getDrinkRecordId());
                    } else {
                        Log.d(tag, "Update water intake sync record fail:" + link.getDrinkRecordId());
                        trackerLog.logToService( "Update water intake sync record fail:" + link.getDrinkRecordId());
                    }
                } else {
                    Log.d(tag, "Update water intake record fail:" + link.getDrinkRecordId());
                    trackerLog.logToService("Update water intake record fail:" + link.getDrinkRecordId());
                }
            }
        }
    }

    /**
     * Removes each record whose link has sync status 5 from S Health, using only the link's uuid.
     * On success the link moves to 6. readWaterIntakes skips links in both states, so such an
     * entry is not re-imported. Failures stay at 5 for the next delete intent.
     */
    private void deleteWaterIntakes() {
        Context context = getApplicationContext();
        WaterDBManager mgr = WaterDBManager.getInstance();
        List<DrinkRecordLink> records = mgr.getSyncInfoByStatus(context, 5);
        if (records != null && records.size() > 0) {
            for (DrinkRecordLink link : records) {
                HealthResultHolder.BaseResult result = healthClient.deleteWaterIntake(link.getUuid());
                if (result != null && result.getStatus() == 1) {
                    Log.d(tag, "Delete water intake record success:" + link.getDrinkRecordId());
                    trackerLog.logToService("Delete water intake record success:" + link.getDrinkRecordId());
                    link.setSyncStatus(6);
                    if (mgr.updateSyncInfo(context, link)) {
                        Log.d(tag, "Delete water intake sync record success:" + link.getDrinkRecordId());
                        trackerLog.logToService( "Delete water intake sync record success:" + link.getDrinkRecordId());
                    } else {
                        Log.d(tag, "Delete water intake sync record fail:" + link.getDrinkRecordId());
                        trackerLog.logToService( "Delete water intake sync record fail:" + link.getDrinkRecordId());
                    }
                } else {
                    Log.d(tag, "Delete water intake record fail:" + link.getDrinkRecordId());
                    trackerLog.logToService("Delete water intake record fail:" + link.getDrinkRecordId());
                }
            }
        }
    }

    /**
     * Deletes every remote water intake in one call. All local sync links are cleared only after a
     * result status of 1; on failure the links are kept, so their uuids still match the remote
     * entries.
     */
    private void deleteAllWaterIntakes() {
        Context context = getApplicationContext();
        WaterDBManager mgr = WaterDBManager.getInstance();
        HealthResultHolder.BaseResult result = healthClient.deleteAllWaterIntake();
        if (result != null && result.getStatus() == 1) {
            Log.d(tag, "Delete all water intake record success");
            trackerLog.logToService("Delete all water intake record success");
            if (mgr.deleteAllSyncInfo(context)) {
                Log.d(tag, "Delete water intake sync record success");
                trackerLog.logToService( "Delete water intake sync record success");
            } else {
                Log.d(tag, "Delete water intake sync record fail");
                trackerLog.logToService( "Delete water intake sync record fail");
            }
        } else {
            Log.d(tag, "Delete water intake record fail");
            trackerLog.logToService("Delete water intake record fail");
        }
    }

    /**
     * Closes the condition, then starts a connection only when the client is neither connected nor
     * already connecting, so only one connect attempt is started from here. If the client is
     * already connected there is no wait. Every path returns false, so onHandleIntent always
     * continues to the action dispatch.
     */
    private boolean waitForConnection() {
        connectionCondition.close();
        // If the connection completes between this check and block(), the receiver's open() still
        // comes after close(), so the wait ends instead of missing the signal.
        if (!healthClient.isConnected()) {
            if (!healthClient.isConnecting()) {
                healthClient.connectIfNeeded();
            }
            Log.d(tag, "Waiting for connect to health data service...");
            trackerLog.logToService("Waiting for connect to health data service...");
            waitOnCondition(connectionCondition);
        }
        return false;
    }

    /**
     * Reading takes priority over writing. With read on, the remote weight goes to
     * handleWeightResult with replaceWeightIfOutDate true, so an outdated remote value is replaced
     * by an upload when writing is also on. With only write on, the local weight is uploaded
     * directly. With neither flag on, nothing happens.
     */
    private void syncWeight() {
        Preferences pref = Preferences.getInstance(App.getInstance().getContext());
        if (pref.isReadWeightFromShealth()) {
            handleWeightResult(healthClient.getCurrentWeight(), true);
        } else if (pref.isWriteWeightToShealth()) {
            uploadWeight();
        }
    }

    /**
     * Sends the weight record stored for the app's current date to updateWeight. Only the outcome
     * is logged; nothing local changes in either case.
     */
    private void uploadWeight() {
        Log.d(tag, "DrinkSync weight to SHealth");
        trackerLog.logToService("DrinkSync weight to SHealth");
        Preferences pref = Preferences.getInstance(this);
        WeightRecord weight = pref.getWeightForDate(pref.getCurrentDate());
        HealthResultHolder.BaseResult result = healthClient.updateWeight(weight);

        if (result != null && result.getStatus() == 1) {
            Log.d(tag, "DrinkSync weight to SHealth success");
            trackerLog.logToService("DrinkSync weight to SHealth success");
        } else {
            Log.d(tag, "DrinkSync weight to SHealth failed");
            trackerLog.logToService("DrinkSync weight to SHealth failed");
        }
    }

    /**
     * Read-only pass: replaceWeightIfOutDate is false, so a remote weight dated before the current
     * date is ignored instead of triggering an upload.
     */
    private void readWeight() {
        HealthDataResolver.ReadResult result = healthClient.getCurrentWeight();
        handleWeightResult(result, false);
    }

    /**
     * Merges the first row of the remote weight result with the local weight for the current date.
     * Weights that DecimalCompare finds equal at scale 2 are left alone. If the two differ and
     * both remote stamps fall before the parsed current date, the remote value counts as outdated.
     * Otherwise the remote value replaces the local one; for example, local 70.0 and remote 71.5
     * updated after that date lead to updateLocalWeight(71.5).
     */
    private void handleWeightResult(HealthDataResolver.ReadResult result, boolean replaceWeightIfOutDate) {
        if (result != null && result.getStatus() == 1) {
            Log.d(tag, "Read weight from SHealth success");
            trackerLog.logToService("Read weight from SHealth success");
            Cursor cursor = result.getResultCursor();
            if (cursor != null) {
                // only the first row is used
                if (cursor.getCount() > 0 && cursor.moveToNext()) {
                    double weight = cursor.getDouble(cursor.getColumnIndex("weight"));
                    long createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
                    long updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                    // One Calendar converts both epoch-millisecond stamps; getTime returns a new
                    // Date each time, so createDate keeps its value when the calendar is set
                    // again.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(createTime);
                    Date createDate = calendar.getTime();
                    calendar.setTimeInMillis(updateTime);
                    Date updateDate = calendar.getTime();

                    Log.d(tag, "weight:" + weight +
                            " createTime:" + createDate.toString() +
                            " updateTime:" + updateDate.toString());
                    trackerLog.logToService("weight:" + weight +
                            " createTime:" + createDate.toString() +
                            " updateTime:" + updateDate.toString());

                    Preferences pref = Preferences.getInstance(this);
                    WeightRecord weightRecord = pref.getWeightForDate(pref.getCurrentDate());
                    Date weightDate = DateFormatUtil.parseDate(pref.getCurrentDate());
                    if (DecimalCompare.compareDoublesScaled(weightRecord.getWeight(), weight, 2) != 0) {
                        // Both stamps must come before the current date for the remote value to
                        // count as outdated; if either one is on or after it, the remote value is
                        // applied locally.
                        if (createDate.before(weightDate) && updateDate.before(weightDate)) {
                            if (replaceWeightIfOutDate && pref.isWriteWeightToShealth()) {
                                Log.d(tag, "DrinkSync weight to SHealth");
                                trackerLog.logToService("DrinkSync weight to SHealth");
                                uploadWeight();
                            }
                        } else {
                            Log.d(tag, "Update local weight");
                            trackerLog.logToService("Update local weight");
                            updateLocalWeight(weight);
                        }
                    } else {
                        Log.d(tag, "Same weight, do nothing");
                        trackerLog.logToService("Same weight, do nothing");
                    }
                }
                // Closed whether the cursor was empty or its first row was read.
                cursor.close();
            }
        }
    }

    /**
     * Applies a weight read from S Health to the current date's record, derives the capacity
     * target from it and saves it. It then updates the global weight when today is the switched
     * date, announces the change by local broadcast and the data-changed flag, and sends the
     * scheduler's boot broadcast.
     */
    private void updateLocalWeight(double weight) {
        Preferences pref = Preferences.getInstance(this);
        WeightRecord oldWeightRecord = pref.getWeightForDate(pref.getCurrentDate());
        // The previous weight is kept for the comparison with tomorrow's weight below.
        double oldWeight = oldWeightRecord.getWeight();
        oldWeightRecord.setWeight(weight);
        // Runs after setWeight, so the capacity derived here uses the new weight.
        oldWeightRecord.getTarget().setWeightCapacity(UnitConversions.weightToCapacity(oldWeightRecord.getWeight()));
        ReminderHelper.computeCapacity(oldWeightRecord, this);
        WaterDBManager.getInstance().saveWeight(this, oldWeightRecord);

        // If exactly one weight exists after the current date, it is dated tomorrow, and it equals
        // the old weight, the new weight is also saved under tomorrow's date. Example: today
        // changes from 70 to 72 and tomorrow holds 70, so tomorrow is saved as 72 too; if tomorrow
        // held 71, it would be left as it is.
        String tomorrow = DateFormatUtil.getNextDate(this, pref.getCurrentDate());
        List<WeightRecord> weightList = WaterDBManager.getInstance().getWeightsAfter(this, pref.getCurrentDate());
        if (weightList != null && weightList.size() == 1) {
            WeightRecord nextDateW = weightList.get(0);
            if (nextDateW.getDate().equals(tomorrow) && DecimalCompare.compareDoublesScaled(nextDateW.getWeight(), oldWeight, 2) == 0) {
                oldWeightRecord.setDate(tomorrow);
                WaterDBManager.getInstance().saveWeight(this, oldWeightRecord);
                // The date is restored because the same record object is passed to
                // setAdjustmentWater below.
                oldWeightRecord.setDate(pref.getCurrentDate());
            }
        }

        // Global preferences change only when the current date equals the switched date. The
        // weight is stored in the user's unit, so with LBS a 70 kg reading is saved as kgToLb(70).
        if (pref.getCurrentDate().equals(pref.getSwitchedDate())) {
            pref.setAdjustmentWater(oldWeightRecord);
            pref.setWeight("" + ("LBS".equalsIgnoreCase(pref.getWeightUnit()) ? UnitConversions.kgToLb(weight) : weight));
        }

        // The broadcast carries the S Health partner and the update-local flag along with the
        // weight sync action.
        Intent i = new Intent(Actions.syncWeightAction);
        i.putExtra(Actions.extraPartner, Actions.FitnessPackages.sHealthPackage);
        i.putExtra(Actions.extraUpdateLocal, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        pref.setDataChanged(true);

        NotificationScheduler.sendBootBroadcast(getApplicationContext());
    }

    /**
     * Inserts each drink record whose link has sync status 1 into S Health and sets the link to 2
     * on success. Links left at 1 are retried on the next write intent, and deleteStaleRecords
     * never removes them.
     */
    private void uploadDrinkRecords() {
        List<DrinkRecordLink> records = WaterDBManager.getInstance().getSyncInfoByStatus(getApplicationContext(), 1);
        if (records != null && records.size() > 0) {
            for (DrinkRecordLink link : records) {
                DrinkRecord record = WaterDBManager.getInstance().getDrinkRecordById(getApplicationContext(), link.getDrinkRecordId() + "");
                HealthResultHolder.BaseResult result = healthClient.insertDrink(record, link);
                if (result != null && result.getStatus() == 1) {
                    Log.d(tag, "Sync drink record to Shealth success:" + link.getDrinkRecordId() + "(" + link.getUuid() + ")");
                    trackerLog.logToService("Sync drink record to Shealth success:" + link.getDrinkRecordId());
                    link.setSyncStatus(2);
                    if (WaterDBManager.getInstance().updateSyncInfo(getApplicationContext(), link)) {
                        Log.d(tag, "Update drink sync record success:" + link.getDrinkRecordId());
                        trackerLog.logToService("Update drink sync record success:" + link.getDrinkRecordId());
                    } else {
                        Log.d(tag, "Update drink sync record failed:" + link.getDrinkRecordId());
                        trackerLog.logToService( "Update drink sync record failed:" + link.getDrinkRecordId());
                    }
                } else {
                    Log.d(tag, "Sync drink record to Shealth failed:" + link.getId());
                    trackerLog.logToService("Sync drink record to Shealth failed:" + link.getId());
                }
            }
        }
        else{
            Log.d(tag, "No pending insert need to sync to SHealth");
            trackerLog.logToService("No pending insert need to sync to SHealth");
        }
    }

    /**
     * Imports the S Health water intakes read for the current date. Each row's uuid is looked up
     * among the local links. Unknown uuids become new drink records with a status 2 link. Known
     * ones are rewritten when their remote update time is later than the stored one, and links at
     * 5 or 6 are skipped. Afterwards, local records whose uuid was not in this read are removed by
     * deleteStaleRecords.
     */
    private void readWaterIntakes() {
        Log.d(tag, "DrinkSync water intake from SHealth");
        trackerLog.logToService("DrinkSync water intake from SHealth");
        Context context = getApplicationContext();
        Preferences pref = Preferences.getInstance(context);

        Calendar calendar = Calendar.getInstance();
        // The parsed current date is handed to readWaterIntake, which decides the read window from
        // it.
        Date syncTime = DateFormatUtil.parseDate(pref.getCurrentDate());
        HealthDataResolver.ReadResult result = healthClient.readWaterIntake(syncTime);
        if (result != null && result.getStatus() == 1) {
            Log.d(tag, "Read drink log from SHealth success");
            trackerLog.logToService( "Read drink log from SHealth success");
            Cursor cursor = result.getResultCursor();
            // Each uuid is added before any other work on its row, so rows that are later skipped
            // or fail still protect their local records from the stale deletion.
            List<String> importUUIDs = new ArrayList<String>();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    String unit = pref.getUserWaterUnit();
                    boolean isMl = "ML".equalsIgnoreCase(unit);
                    // Turn a row's start_time into the date and time strings stored on
                    // DrinkRecord, using the default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat dtf = new SimpleDateFormat("HH:mm");
                    Cup defaultCup = WaterDBManager.getInstance().getCupById(getApplicationContext(), pref.getCupId());
                    while (cursor.moveToNext()) {
                        // A try around each row keeps one bad row from stopping the import of the
                        // rest.
                        try {
                            String uuid = cursor.getString(cursor.getColumnIndex("datauuid"));
                            Log.d(tag, "read UUID:" + uuid);
                            importUUIDs.add(uuid);
                            double amount = cursor.getFloat(cursor.getColumnIndex("amount"));
                            long createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
                            long updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                            calendar.setTimeInMillis(createTime);
                            Date createDate = calendar.getTime();
                            calendar.setTimeInMillis(updateTime);
                            Date updateDate = calendar.getTime();

                            logDrinkLog(amount, uuid, createDate, updateDate);

                            // Conversion happens after logging, so the log shows the raw
                            // millilitres while the stored capacity is in the user's unit; for
                            // example, 500 becomes mlToOunces(500) for a user whose unit is not
                            // ML.
                            if (!isMl)
                                amount = UnitConversions.mlToOunces(amount);

                            DrinkRecordLink link = WaterDBManager.getInstance().getSyncInfoByUuid(context, uuid);
                            if (link != null) {
                                Log.d(tag, "The data already exist");
                                trackerLog.logToService("The data already exist");
                                // Links in status 5 or 6, the states that deleteWaterIntakes reads
                                // and writes, are left untouched.
                                if (link.getSyncStatus() == 6 ||
                                link.getSyncStatus() == 5) {
                                    continue;
                                }

                                calendar.setTimeInMillis(link.getUpdateTime());
                                Date linkUDate = calendar.getTime();
                                // The remote update must be strictly later and must also differ in
                                // its toString form, which only shows whole seconds. For example,
                                // 12:00:00.200 stored and 12:00:00.900 remote count as the same,
                                // so the row is skipped.
                                if (updateDate.after(linkUDate) && !updateDate.toString().equals(linkUDate.toString())) {
                                    //update exist record
                                    Log.d(tag, "Update SHealth data to local:" + link.getDrinkRecordId());
                                    trackerLog.logToService("Update SHealth data to local" + link.getDrinkRecordId());
                                    DrinkRecord record = WaterDBManager.getInstance().getDrinkRecordById(context, link.getDrinkRecordId() + "");
                                    record.setCapacity(amount);
                                    // The record's date and time come from start_time, not from
                                    // the create or update stamps.
                                    long cupTime = cursor.getLong(cursor.getColumnIndex("start_time"));
                                    calendar.setTimeInMillis(cupTime);
                                    record.setDate(sdf.format(calendar.getTime()));
                                    record.setTime(dtf.format(calendar.getTime()));
                                    trackerLog.logToService("Drink record count:" + WaterDBManager.getInstance().getDrinkRecordCount(context));
                                    if (WaterDBManager.getInstance().updateDrinkRecord(context, record)) {
                                        Log.d(tag, "Update SHealth data to local success.");
                                        trackerLog.logToService("Update SHealth data to local success.");
                                        //update sync record
                                        calendar.setTime(updateDate);
                                        // The stored update time becomes the remote one, so the
                                        // same row is not applied again on the next read unless it
                                        // changes remotely.
                                        link.setUpdateTime(calendar.getTimeInMillis());
                                        link.setSyncStatus(4);
                                        if (WaterDBManager.getInstance().updateSyncInfo(context, link)) {
                                            Log.d(tag, "Update SHealth sync record status success");
                                            trackerLog.logToService("Update SHealth sync record status success");
                                        } else {
                                            Log.d(tag, "Update SHealth sync record status fail");
                                            trackerLog.logToService("Update SHealth sync record status fail");
                                        }
                                    } else {
                                        Log.d(tag, "Update SHealth data to local fail.");
                                        trackerLog.logToService("Update SHealth data to local fail.");
                                    }
                                    trackerLog.logToService("Drink record count:" + WaterDBManager.getInstance().getDrinkRecordCount(context));
                                }

                            } else {
                                Log.d(tag, "data not exist, import it");
                                trackerLog.logToService("data not exist, import it");
                                //import the data
                                DrinkRecord record = new DrinkRecord();
                                record.setUnit(unit);
                                record.setCapacity(amount);
                                // Every imported record reuses the image of the cup selected in
                                // the preferences.
                                record.setImage(defaultCup.getImage());

                                long cupTime = cursor.getLong(cursor.getColumnIndex("start_time"));
                                calendar.setTimeInMillis(cupTime);
                                record.setDate(sdf.format(calendar.getTime()));
                                record.setTime(dtf.format(calendar.getTime()));

                                // An id of zero or less is treated as a failed insert.
                                long recordId = WaterDBManager.getInstance().insertDrinkRecord(getApplicationContext(), record);
                                if (recordId > 0) {
                                    Log.d(tag, "Insert drink record success:" + recordId);
                                    trackerLog.logToService("Insert drink record success:" + recordId);
                                    link = new DrinkRecordLink();
                                    link.setDrinkRecordId(recordId);
                                    link.setUuid(uuid);
                                    link.setPartner(Actions.FitnessPackages.sHealthPackage);
                                    // Imported records start at status 2, the value
                                    // uploadDrinkRecords sets after a successful insert. Because
                                    // uploads only pick status 1, these records are not pushed
                                    // back.
                                    link.setSyncStatus(2);
                                    // The remote stamps are stored so later reads can compare
                                    // update times against them.
                                    link.setCreateTime(createTime);
                                    link.setUpdateTime(updateTime);
                                    if (WaterDBManager.getInstance().insertSyncInfo(getApplicationContext(), link) > 0) {
                                        Log.d(tag, "Insert drink sync record success:" + recordId);
                                        trackerLog.logToService("Insert drink sync record success:" + recordId);
                                    } else {
                                        Log.d(tag, "Insert drink sync record fail:" + recordId);
                                        trackerLog.logToService("Insert drink sync record fail:" + recordId);
                                        continue;
                                    }
                                } else {
                                    Log.d(tag, "Insert drink record fail:" + recordId);
                                    trackerLog.logToService("Insert drink record fail:" + recordId);
                                    continue;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The cursor is closed and the cleanup runs only when a cursor was returned; a
                // null cursor also skips the view refresh and the broadcast.
                cursor.close();

                //delete the records not sync from SHealth
                deleteStaleRecords(importUUIDs);

                // Refreshes the wear home view and sends the scheduler's boot broadcast after the
                // merge.
                WearSync.refreshHomeView(context);
                NotificationScheduler.sendBootBroadcast(context);
            }
        }
    }

    /**
     * Deletes local records for the current date whose links are not at status 1 and whose uuid
     * was absent from this read. For example, if the read returned only uuid A, a synced local
     * link with uuid B is removed together with its drink record. Links at status 1 are still
     * waiting for upload, so they are kept.
     */
    private void deleteStaleRecords(List<String> importUUIDs) {
        Context context = getApplicationContext();
        Preferences pref = Preferences.getInstance(context);
        List<DrinkRecordLink> links = WaterDBManager.getInstance().getUnsyncedRecords(context, pref.getCurrentDate());
        // Relies on getUnsyncedRecords returning a list rather than null; an empty list skips the
        // loop.
        if (links.size() != 0) {

            for (DrinkRecordLink link : links) {
                // If the read returned no rows, importUUIDs is empty, every link not at status 1
                // counts as unseen, and all of them are removed.
                if (link.getSyncStatus() != 1 && isUnseenUuid(importUUIDs, link.getUuid())) {
                    deleteRecordIfMissing(context, link);
                }
            }
        }
    }

    /**
     * The drink record is deleted first, and its sync link is removed only after that succeeds, so
     * a failed record delete leaves both in place.
     */
    private void deleteRecordIfMissing(Context context, DrinkRecordLink link) {
        if (WaterDBManager.getInstance().deleteDrinkRecord(context, link.getDrinkRecordId() + "")) {
            Log.d(tag, "Delete record not exists in S Health success:" + link.getUuid());
            trackerLog.logToService("Delete record not exists in S Health success:" + link.getUuid());
            if (WaterDBManager.getInstance().deleteSyncInfo(context, link.getDrinkRecordId())) {
                Log.d(tag, "Delete sync record of record not exits success:" + link.getUuid());
                trackerLog.logToService("Delete sync record of record not exits success:" + link.getUuid());
            } else {
                Log.d(tag, "Delete sync record of record not exits fail:" + link.getUuid());
                trackerLog.logToService("Delete sync record of record not exits fail:" + link.getUuid());
            }
        } else {
            Log.d(tag, "Delete record not exists in S Health fail:" + link.getUuid());
            trackerLog.logToService("Delete record not exists in S Health fail:" + link.getUuid());
        }
    }

    /**
     * Linear scan that returns true when uuid matches none of the imported ids. Its cost is the
     * number of rows read times the number of local links checked.
     */
    private boolean isUnseenUuid(List<String> importUUIDs, String uuid) {
        for (String importUUID : importUUIDs) {
            if (uuid.equals(importUUID)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Joins the uuid, the raw amount and both stamps into one line and sends it to Logcat and
     * TrackerLog.
     */
    @NonNull
    private void logDrinkLog(double amount, String uuid, Date createDate, Date updateDate) {
        StringBuilder log = new StringBuilder();
        log.append("Drink Log:{");
        log.append("uuid:").append(uuid).append(",");
        log.append("amount:").append(amount).append(",");
        log.append("createTime:").append(createDate.toString()).append("updateTime:").append(updateDate.toString());
        Log.d(tag, log.toString());
        trackerLog.logToService(log.toString());
    }


    private void waitOnCondition(ConditionVariable condition) {
        // The caller closes the condition before checking the connection, so an open() left over
        // from an earlier connection does not release this wait. Only an open() after that ends it.
        condition.block();
    }

    /**
     * Called from onReceive, which LocalBroadcastManager runs on the main thread; opening the
     * condition releases the worker blocked in waitOnCondition.
     */
    private void signalCondition(ConditionVariable condition) {
        condition.open();
    }
}
