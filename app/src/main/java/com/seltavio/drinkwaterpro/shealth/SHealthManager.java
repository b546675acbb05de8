/*
 * Connects to the SHealth health data store through a lazily created singleton and reads, writes,
 * updates and deletes water intake and weight records there. getInstance starts an asynchronous
 * connection. Its listener either requests the permissions still missing for the sync options the
 * user turned on, or reports success straight away. Both paths end in notifyConnectionResult,
 * which caches the device UUID, registers change observers and sends a local broadcast with the
 * outcome. The connected and connecting flags are shared state that gate reconnection and
 * permission checks. The data methods block on await() until the store answers, and they return
 * null when their request throws.
 */
package com.seltavio.drinkwaterpro.shealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.App;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.model.DrinkRecord;
import com.seltavio.drinkwaterpro.model.DrinkRecordLink;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.util.Actions;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.UnitConversions;
import com.seltavio.drinkwaterpro.util.WearSync;
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataObserver;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataResolver.Filter;
import com.samsung.android.sdk.healthdata.HealthDataService;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDeviceManager;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType;
import com.samsung.android.sdk.healthdata.HealthResultHolder;
import com.samsung.android.sdk.shealth.Shealth;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Use SHealthManager to connect with SHealth, read or write data to SHealth.
 */
public class SHealthManager {
    /**
     * Single shared instance created by the first getInstance call; later calls reuse it whatever
     * context they pass.
     */
    private static SHealthManager instance;

    /**
     * Created in connect and null before then; every resolver, permission manager and device
     * manager in this class is built on it.
     */
    private HealthDataStore dataStore;
    /**
     * Error from the latest failed connection, held in a field so the dialog's button listeners
     * can read it after the dialog is built.
     */
    private HealthConnectionErrorResult connectionError;
    /**
     * Set only by the connection listener; hasPermission answers false while this is false.
     */
    private boolean connected;

    /**
     * True from the connect request until the listener reports success, failure or disconnect;
     * connectIfNeeded uses it with connected to avoid starting a second connection.
     */
    private boolean connecting;

    /**
     * Context from the first getInstance call; the error dialog is shown only when this is an
     * Activity.
     */
    private Context context;

    private final String tag = SHealthManager.class.getSimpleName();

    /**
     * Device UUID cached on a successful connection, used by getLocalDeviceUuid as the fallback
     * when a fresh lookup throws.
     */
    private String localDeviceUuid;

    /**
     * The same key instances are used to check single permissions, to build the request set and to
     * look up grant results by key.
     */
    private final PermissionKey readWaterPermission = new PermissionKey("com.samsung.health.water_intake", PermissionType.READ);
    private final PermissionKey writeWaterPermission = new PermissionKey("com.samsung.health.water_intake", PermissionType.WRITE);
    private final PermissionKey readWeightPermission = new PermissionKey("com.samsung.health.weight", PermissionType.READ);
    private final PermissionKey writeWeightPermission = new PermissionKey("com.samsung.health.weight", PermissionType.WRITE);

    /**
     * Holds all four keys, which requestPermissions2 asks for together in one request.
     */
    private Set<PermissionKey> permissionKeys = new HashSet<>();

    /**
     * Only fills the permission set; the connection is started by getInstance, not here.
     */
    private SHealthManager(Context context) {
        this.context = context;
        initPermissionKeys();
    }

    /**
     * Synchronized so concurrent first calls create and connect exactly one instance; afterwards
     * only connectIfNeeded starts a new connection.
     */
    public static synchronized SHealthManager getInstance(Context context) {
        if (instance == null) {
            instance = new SHealthManager(context);
            instance.connectIfNeeded();
        }
        return instance;
    }

    /**
     * Probes the SDK by initializing it once; any exception from initialization is turned into
     * false instead of propagating.
     */
    public static boolean isSdkAvailable(Context context) {
        boolean result;
        try {
            Shealth shealth = new Shealth();
            shealth.initialize(context);
            result = true;
        }
        catch (Exception ex) {
            result = false;
        }
        return result;
    }

    private void initPermissionKeys() {
        permissionKeys.add(readWaterPermission);
        permissionKeys.add(writeWaterPermission);

        permissionKeys.add(readWeightPermission);
        permissionKeys.add(writeWeightPermission);
    }

    /**
     * Initializes the data service, creates the store with its listener and asks it to connect
     * with a 10,000 ms timeout. The outcome arrives later through the listener, not from this
     * method; exceptions are printed and swallowed.
     */
    private void connect() {

        try {

            // Initialize Shealth classes.
            HealthDataService healthDataService = new HealthDataService();

            healthDataService.initialize(context);
            // Create a HealthDataStore instance and set its listener.
            dataStore = new HealthDataStore(context, createConnectionListener());
            // Request the connection to SHealth.
            connecting = true;
            dataStore.connectService(10 * 1000);
            Log.d(tag, "Connect HealthDataService");

            initializeShealth();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeShealth() {
        Shealth shealth = new Shealth();
        shealth.initialize(context);
    }

    @NonNull
    private HealthDataStore.ConnectionListener createConnectionListener() {
        return new HealthDataStore.ConnectionListener() {
            @Override
            public void onConnected() {
                Log.d(tag, "connect success");
                connected = true;
                connecting = false;
                // Request the permissions that are still missing, otherwise report the successful connection.
                if (needsWaterReadPermission() || needsWaterWritePermission() || needsWeightReadPermission() || needsWeightWritePermission()) {
                    requestPermissions2();
                }
                else {
                    notifyConnectionResult(true);
                }
            }

            @Override
            public void onConnectionFailed(HealthConnectionErrorResult error) {
                Log.d(tag, "connection failed");
                connected = false;
                connecting = false;
                // The error dialog appears only for an Activity context; with any other context
                // this failure produces no broadcast.
                showConnectionError(error);
            }

            @Override
            public void onDisconnected() {
                Log.d(tag, "Disconnected");
                // Clearing both flags lets the next connectIfNeeded call reconnect; no broadcast
                // is sent for a disconnect.
                connecting = false;
                connected = false;
            }
        };
    }

    /**
     * hasPermission answers false while disconnected, so before a connection this is true whenever
     * the matching preference is on.
     */
    private boolean needsWaterReadPermission() {
        Preferences pre = Preferences.getInstance(context);

        return pre.isReadWaterFromShealth() && !hasPermission(readWaterPermission);
    }

    private boolean needsWaterWritePermission() {
        Preferences pre = Preferences.getInstance(context);

        return pre.isWriteWaterToShealth() && !hasPermission(writeWaterPermission);
    }

    private boolean needsWeightReadPermission() {
        Preferences pre = Preferences.getInstance(context);

        return pre.isReadWeightFromShealth() && !hasPermission(readWeightPermission);
    }

    private boolean needsWeightWritePermission() {
        Preferences pre = Preferences.getInstance(context);

        return pre.isWriteWeightToShealth() && !hasPermission(writeWeightPermission);
    }

    /**
     * The message defaults to the generic not-available text. Only when the error has a resolution
     * does its code pick a more specific resource, and unmatched codes fall to the make-available
     * text. OK runs the SDK's resolve flow on the activity when a resolution exists and otherwise
     * reports failure. Cancel is added only for resolvable errors, and dismissing the dialog also
     * reports failure. The resolve path itself sends no broadcast from here.
     */
    private void showConnectionError(HealthConnectionErrorResult error) {
        if (context instanceof Activity) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            String message = context.getString(R.string.shealth_not_available);
            // Stored before the listeners are attached because they read the field, not the
            // parameter.
            connectionError = error;
            if (connectionError.hasResolution()) {
                switch (connectionError.getErrorCode()) {
                    case 2:
                        message = context.getString(R.string.shealth_not_install);
                        break;
                    case 4:
                        message = context.getString(R.string.shealth_need_update);
                        break;
                    case 6:
                        message = context.getString(R.string.shealth_disabled);
                        break;
                    case 9:
                        message = context.getString(R.string.shealth_agree_policy);
                        break;
                    default:
                        message = context.getString(R.string.shealth_make_available);
                        break;
                }
            }
            alert.setMessage(message);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (connectionError.hasResolution()) {
                        connectionError.resolve((Activity)context);
                    }
                    else {
                        notifyConnectionResult(false);
                    }
                }
            });
            if (connectionError.hasResolution()) {
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyConnectionResult(false);
                    }
                });
            }
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    notifyConnectionResult(false);
                }
            });

            // Any exception from showing is printed and dropped, in which case no result is
            // broadcast.
            try {
                alert.show();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Starts a connection only when none is established or pending, so repeated calls are harmless
     * while connecting.
     */
    public void connectIfNeeded() {
        if (!connected && !connecting) {
            connect();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() { return connecting; }

    /**
     * Builds a one-key set and asks the permission manager. Any TRUE value in the answer means
     * that single key is granted. Returns false without querying when not connected or the store
     * is missing.
     */
    public boolean hasPermission(PermissionKey key) {
        if(connected && dataStore != null) {
            boolean result;
            HealthPermissionManager pmsManager = new HealthPermissionManager(dataStore);
            Set<PermissionKey> pKey = new HashSet<>();
            pKey.add(key);
            // Check whether the permissions that this application needs are acquired
            Map<PermissionKey, Boolean> resultMap = pmsManager.isPermissionAcquired(pKey);
            result = resultMap.containsValue(Boolean.TRUE);
            return result;
        }
        return false;
    }

    /**
     * Requests all four keys whatever options are enabled. If none is granted, sync is switched
     * off and failure reported. Otherwise sync is switched on and each direction's preference is
     * overwritten with its grant result when present. For example, water read granted and weight
     * write denied turns reading water on and writing weight off. Success is then reported and an
     * analytics event sent.
     */
    public void requestPermissions2() {
        HealthResultHolder.ResultListener pmListener = new HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult>() {
            @Override
            public void onResult(HealthPermissionManager.PermissionResult permissionResult) {
                Map<HealthPermissionManager.PermissionKey, Boolean> resultMap = permissionResult.getResultMap();

                Preferences pre = Preferences.getInstance(context);

                if (!resultMap.containsValue(Boolean.TRUE)) {
                    pre.setSyncWithShealth(false);
                    notifyConnectionResult(false);
                }
                else {
                    pre.setSyncWithShealth(true);

                    if (resultMap.containsKey(readWaterPermission)) {
                        pre.setReadWaterFromShealth(resultMap.get(readWaterPermission));
                    }

                    if (resultMap.containsKey(writeWaterPermission)) {
                        pre.setWriteWaterToShealth(resultMap.get(writeWaterPermission));
                    }

                    if (resultMap.containsKey(readWeightPermission)) {
                        pre.setReadWeightFromShealth(resultMap.get(readWeightPermission));
                    }

                    if (resultMap.containsKey(writeWeightPermission)) {
                        pre.setWriteWeightToShealth(resultMap.get(writeWeightPermission));
                    }

                    notifyConnectionResult(true);

                    GoogleAnalyticsHelper.sendEventToSecondary(context, "Partner", "SHealth", "GrantPermissionSuccess");
                }

            }
        };
        sendPermissionRequest(pmListener, permissionKeys);
    }

    /**
     * Shared final step of both connection paths. Failure switches the sync preference off.
     * Success caches the device UUID and registers observers only for the read directions that are
     * on, since writes need no change notifications. Both cases broadcast the partner package and
     * the boolean result through LocalBroadcastManager, which delivers only within this app.
     */
    private void notifyConnectionResult(boolean success) {
        if (!success) {
            // Update SP when grant failed.
            Preferences pre = Preferences.getInstance(context);
            pre.setSyncWithShealth(false);
        }
        else {
            try {
                // Cached here so getLocalDeviceUuid has a fallback if later lookups fail.
                localDeviceUuid = new HealthDeviceManager(dataStore).getLocalDevice().getUuid();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Preferences pre = Preferences.getInstance(context);
            if (pre.isSyncWithShealth()) {
                if (pre.isReadWaterFromShealth()) {
                    addWaterObserver(dataStore);
                }

                if (pre.isReadWeightFromShealth()) {
                    addWeightObserver(dataStore);
                }
            }
        }

        Intent intent = new Intent(Actions.partnerConnectAction);
        intent.putExtra(Actions.extraPartner, Actions.FitnessPackages.sHealthPackage);
        intent.putExtra(Actions.extraPartnerConnectResult, success);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The request is asynchronous and its answer goes to pmListener. If building or sending it
     * throws, the exception is printed, the listener never runs and no result is broadcast.
     */
    private void sendPermissionRequest(HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult> pmListener, Set<HealthPermissionManager.PermissionKey> permKeySet) {
        try {
            // Make an object of HealthPermissionManager
            HealthPermissionManager pmsManager = new HealthPermissionManager(dataStore);

            // Request the given read and write permissions for water intake and weight
            pmsManager.requestPermissions(permKeySet).setResultListener(pmListener);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Watches the weight data type with no handler; each change asks WearSync to sync weight from
     * SHealth.
     */
    private void addWeightObserver(HealthDataStore dataStore) {
        Log.d(tag, "adding WaterIntake observer");

        HealthDataObserver.addObserver(dataStore, "com.samsung.health.weight",
                new HealthDataObserver(null) {
                    @Override
                    public void onChange(String dataTypeName) {
                        WearSync.requestSHealthWeightSync(context);
                    }
                });
    }

    /**
     * Each change to water intake is written to the debug log and to the tracker service, then
     * WearSync reads water intake back from SHealth.
     */
    private void addWaterObserver(HealthDataStore dataStore) {
        HealthDataObserver.addObserver(dataStore, "com.samsung.health.water_intake",
                new HealthDataObserver(null) {
                    @Override
                    public void onChange(String dataTypeName) {
                        Log.d(tag, "HealthData change:" + dataTypeName);

                        TrackerLog.getInstance(App.getInstance().getContext()).logToService("HealthData change:" + dataTypeName);

                        WearSync.readWaterIntakeFromSHealth(context);
                    }
                });
    }

    /**
     * Sorting by start_time descending and asking for one result from offset 0 gives the newest
     * weight record. Unlike updateWeight there is no permission check, and null is returned if the
     * read throws.
     */
    public HealthDataResolver.ReadResult getCurrentWeight() {
        Log.d(tag, "get current weight of SHealth");

        HealthDataResolver.ReadResult result = null;

        try {
            HealthDataResolver resolver = new HealthDataResolver(dataStore, null);

            HealthDataResolver.ReadRequest.Builder builder = new HealthDataResolver.ReadRequest.Builder();

            int recordCount = 1;

            builder.setDataType("com.samsung.health.weight")
                .setSort("start_time", HealthDataResolver.SortOrder.DESC)
                .setResultCount(0, recordCount);

            HealthDataResolver.ReadRequest request = builder.build();

            result = resolver.read(request).await();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Inserts only when the write-weight permission is granted. Otherwise it returns null, the
     * same value as for a null record or a failed insert. Every timestamp is the current time, not
     * a time from the record, so the entry is dated when this runs.
     */
    public HealthResultHolder.BaseResult updateWeight(WeightRecord record) {
        HealthResultHolder.BaseResult result = null;
        if (record == null) return result;

        if (hasPermission(writeWeightPermission)) {
            Log.d(tag, "update weight of SHealth");

            try {
                HealthData healthData = new HealthData();
                healthData.setSourceDevice(getLocalDeviceUuid());

                // The weight is passed through unchanged; no unit conversion is applied.
                float weight = (float)record.getWeight();

                healthData.putFloat("weight", weight);
                healthData.putLong("start_time", System.currentTimeMillis());
                healthData.putLong("create_time", System.currentTimeMillis());
                healthData.putLong("update_time", System.currentTimeMillis());
                // Offset in milliseconds of the default zone at this moment; for example, a zone
                // two hours ahead of UTC gives 7,200,000.
                healthData.putLong("time_offset", TimeZone.getDefault().getOffset(System.currentTimeMillis()));

                healthData.putString("pkg_name", context.getPackageName());

                HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder()
                        .setDataType("com.samsung.health.weight")
                        .build();

                request.addHealthData(healthData);

                result = new HealthDataResolver(dataStore, null).insert(request).await();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Inserts a drink with no permission check; recordLink must not be null. The new row's UUID is
     * copied into the link before the insert, so updateWaterIntake and deleteWaterIntake can later
     * find this row by datauuid.
     */
    public HealthResultHolder.BaseResult insertDrink(DrinkRecord drink, DrinkRecordLink recordLink) {
        HealthResultHolder.BaseResult result = null;

        if (drink == null) return result;

        Log.d(tag, "insert drink into SHealth");

        try {
            HealthData healthData = new HealthData();

            recordLink.setUuid(healthData.getUuid());

            healthData.setSourceDevice(getLocalDeviceUuid());

            // When the unit preference equals "OZ", ignoring case, the capacity goes through
            // UnitConversions.ouncesToMl. Any other unit value is stored unchanged.
            float amount = (float)drink.getCapacity();
            if ("OZ".equalsIgnoreCase(Preferences.getInstance(context).getUserWaterUnit())) {
                amount = (float) UnitConversions.ouncesToMl(drink.getCapacity());
            }

            healthData.putFloat("amount", amount);
            healthData.putFloat("unit_amount", amount);

            // Date and time are joined with one space and must match "yyyy-MM-dd HH:mm". A parse
            // failure is caught and the method returns null.
            StringBuilder builder = new StringBuilder(drink.getDate()).append(" ").append(drink.getTime());


            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

            LocalDateTime dt = LocalDateTime.parse(builder.toString(), dtf);

            // toDate reads the local date-time in the default time zone, so start_time and
            // create_time are that moment in epoch milliseconds.
            healthData.putLong("start_time", dt.toDate().getTime());
            healthData.putLong("create_time", dt.toDate().getTime());
            // Taken from the link so the store row and the local record carry the same update
            // stamp.
            healthData.putLong("update_time", recordLink.getUpdateTime());

            TrackerLog.getInstance(App.getInstance().getContext()).logToService("Insert drink with update time:" + recordLink.getUpdateTime());

            // The offset is computed for the current moment, not for the drink's start_time.
            healthData.putLong("time_offset", TimeZone.getDefault().getOffset(System.currentTimeMillis()));

            healthData.putString("pkg_name", context.getPackageName());

            HealthDataResolver.InsertRequest.Builder insertBuilder = new HealthDataResolver.InsertRequest.Builder();
            insertBuilder.setDataType("com.samsung.health.water_intake");

            HealthDataResolver.InsertRequest request = insertBuilder.build();

            request.addHealthData(healthData);

            result = new HealthDataResolver(dataStore, null).insert(request).await();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Reads water rows whose start_time is at or after the given moment and whose pkg_name is
     * either the package in Actions.FitnessPackages.sHealthPackage or this app's. The argument
     * must not be null, because the log line uses it before the try block.
     */
    public HealthDataResolver.ReadResult readWaterIntake(Date after) {
        Log.d(tag, "Read water intake after " + after.toString());

        HealthDataResolver.ReadResult result = null;

        try {
            Filter pkgFilter = Filter.or(Filter.eq("pkg_name", Actions.FitnessPackages.sHealthPackage),
                    Filter.eq("pkg_name", context.getPackageName()));

            Filter timeFilter = Filter.greaterThanEquals("start_time", after.getTime());

            Filter filter = Filter.and(pkgFilter, timeFilter);

            HealthDataResolver.ReadRequest.Builder builder = new HealthDataResolver.ReadRequest.Builder();

            builder.setDataType("com.samsung.health.water_intake");

            builder.setFilter(filter);

            HealthDataResolver.ReadRequest request = builder.build();

            result = new HealthDataResolver(dataStore, null).read(request).await();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Deletes the water row whose datauuid matches, such as the UUID that insertDrink stored in a
     * link; returns null if the request throws.
     */
    public HealthResultHolder.BaseResult deleteWaterIntake(String uuid) {
        Log.d(tag, "Delete water intake:" + uuid);

        HealthResultHolder.BaseResult result = null;

        try {
            Filter uuidFilter = Filter.eq("datauuid", uuid);

            HealthDataResolver resolver = new HealthDataResolver(dataStore, null);

            HealthDataResolver.DeleteRequest.Builder builder = new HealthDataResolver.DeleteRequest.Builder();

            builder.setDataType("com.samsung.health.water_intake");

            builder.setFilter(uuidFilter);

            HealthDataResolver.DeleteRequest request = builder.build();

            result = resolver.delete(request).await();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Filtering on this app's package removes only rows this app wrote, leaving water entries from
     * other sources in place.
     */
    public HealthResultHolder.BaseResult deleteAllWaterIntake() {
        Log.d(tag, "Delete all water intake");

        HealthResultHolder.BaseResult result = null;

        try {
            Filter pkgFilter = Filter.eq("pkg_name", context.getPackageName());

            HealthDataResolver resolver = new HealthDataResolver(dataStore, null);

            HealthDataResolver.DeleteRequest.Builder builder = new HealthDataResolver.DeleteRequest.Builder();

            builder.setDataType("com.samsung.health.water_intake");

            builder.setFilter(pkgFilter);

            HealthDataResolver.DeleteRequest request = builder.build();

            result = resolver.delete(request).await();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Finds the row by the link's UUID and replaces its fields with values built the same way as
     * insertDrink, including the ounce conversion and date parsing. Unlike insertDrink, it sets no
     * create_time. A parse failure or other exception yields null.
     */
    public HealthResultHolder.BaseResult updateWaterIntake(DrinkRecordLink link, DrinkRecord record) {
        Log.d(tag, "Update water intake " + link.getUuid());

        HealthResultHolder.BaseResult result = null;

        try {
            Filter uuidFilter = Filter.eq("datauuid", link.getUuid());

            HealthDataResolver.UpdateRequest.Builder builder = new HealthDataResolver.UpdateRequest.Builder();

            builder.setDataType("com.samsung.health.water_intake");

            builder.setFilter(uuidFilter);

            HealthData healthData = new HealthData();

            healthData.setSourceDevice(getLocalDeviceUuid());

            float amount = (float)record.getCapacity();
            if ("OZ".equalsIgnoreCase(Preferences.getInstance(context).getUserWaterUnit())) {
                amount = (float) UnitConversions.ouncesToMl(record.getCapacity());
            }

            healthData.putFloat("amount", amount);
            healthData.putFloat("unit_amount", amount);


            StringBuilder drinkDateTime = new StringBuilder(record.getDate()).append(" ").append(record.getTime());

            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

            LocalDateTime dt = LocalDateTime.parse(drinkDateTime.toString(), dtf);

            healthData.putLong("start_time", dt.toDate().getTime());

            healthData.putLong("update_time", link.getUpdateTime());

            healthData.putLong("time_offset", TimeZone.getDefault().getOffset(System.currentTimeMillis()));

            healthData.putString("pkg_name", context.getPackageName());

            builder.setHealthData(healthData);

            HealthDataResolver.UpdateRequest request = builder.build();

            result = new HealthDataResolver(dataStore, null).update(request).await();

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Looks the UUID up fresh on each call. If that throws, it falls back to the cached value, and
     * to an empty string when none was cached.
     */
    private String getLocalDeviceUuid() {
        String uuid = "";
        try {
            uuid = new HealthDeviceManager(dataStore).getLocalDevice().getUuid();
        } catch (Exception e) {
            e.printStackTrace();
            if (localDeviceUuid != null) {
                uuid = localDeviceUuid;
            }
        }
        return uuid;
    }
}
