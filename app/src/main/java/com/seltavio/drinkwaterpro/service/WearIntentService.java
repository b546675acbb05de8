/*
 * Pushes the handheld's drinking state to a paired wearable through the Wearable Data and Message
 * APIs, handling one intent at a time on the IntentService worker thread. onCreate builds the
 * shared GoogleApiClient and starts connecting it. onHandleIntent then blocks until the client is
 * connected and a nearby node is found, and dispatches on the intent action. Each sync method
 * creates a PutDataMapRequest on its own path, fills it through the matching put helper and hands
 * it to putDataRequest, which stamps it and puts it asynchronously. The drink-notification action
 * also clears notification 1, resyncs the cup list and messages each nearby node.
 */
package com.seltavio.drinkwaterpro.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.intake.CupOrderHelper;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.UnitConversions;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Syncs data from the handheld to the wearable.
 */
public class WearIntentService extends IntentService {

    private static final String LOG_TAG = WearIntentService.class.getName();
    /**
     * Built in onCreate and disconnected in onDestroy; every Wearable call in this class goes
     * through it, so it must exist before any intent is handled.
     */
    private GoogleApiClient mApiClient;

    public WearIntentService()
    {
        super(WearIntentService.class.getName());
    }

    public WearIntentService(String name) {
        super(name);
    }

    public void onCreate() {
        super.onCreate();
        mApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).useDefaultAccount().build();
        // connect() returns immediately without waiting, so onHandleIntent cannot assume the
        // client is ready and checks again through connectClient.
        mApiClient.connect();
    }

    @Override
    public void onDestroy() {
        mApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
        {
            return;
        }

        // On a failed connection or with no nearby node the intent is simply dropped; nothing is
        // queued for a later attempt.
        if (!connectClient())
        {
            return;
        }
        if (!hasNearbyNode())
        {
            return;
        }

        String action = intent.getAction();
        Log.d(LOG_TAG, "Handle intent:" + action);
        if ("com.seltavio.drinkwaterpro.action.sync.all".equals(action))
        {
            syncAll();
        }else if("com.seltavio.drinkwaterpro.action.sync.cup_list".equals(action))
        {
            syncCupList();
        }else if ("com.seltavio.drinkwaterpro.action.sync.drink_progress".equals(action))
        {
            syncDrinkProgress();
        }else if ("com.seltavio.drinkwaterpro.action.sync.next_alarm_time".equals(action))
        {
            syncNextAlarmTime();
        }else if ("com.seltavio.drinkwaterpro.action.sync.language".equals(action))
        {
            syncLanguage();
        }else if ("com.seltavio.drinkwaterpro.notification.action.drink".equals(intent.getAction())) {
            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(this.getApplicationContext());

            // Cancel the notification with notification Id 1.
            notificationManager.cancel(1);

            Log.d(WearIntentService.class.getName(), "receive open activity on wear action");

            syncCupList();

            notifyNearbyNodes();
        }
    }

    private boolean connectClient() {
        if (!mApiClient.isConnected()) {
            // Waits up to 30 seconds on the worker thread; blocking is acceptable here only
            // because onHandleIntent never runs on the main thread.
            ConnectionResult result = mApiClient.blockingConnect(30, TimeUnit.SECONDS);
            if (!result.isSuccess()) {
                Log.d(LOG_TAG, "connect to google play service error");
                return false;
            }
        }
        Log.d(WearIntentService.class.getName(), "connect to google api service");
        return true;
    }

    private boolean hasNearbyNode()
    {
        // An empty node collection, or one with no nearby node, yields false, so handheld-only
        // setups skip every sync.
        for (Node node : getConnectedNodes()) {
            if (node.isNearby())
            {
                return true;
            }
        }
        return false;
    }

    private void notifyNearbyNodes() {
        for (Node node : getConnectedNodes()) {
            if (node.isNearby()) {
                Log.d(WearIntentService.class.getName(), "send message to node:" + node);
                sendStartActivityMessage(node.getId());
            }
        }
    }

    private void putNextAlarmTime(PutDataMapRequest mPutDataMapReq)
    {
        Preferences p = Preferences.getInstance(this.getApplicationContext());
        // When no alarm time is stored, an empty string is sent rather than omitting the key.
        String time = p.getString("NextAlarmTime", "");

        mPutDataMapReq.getDataMap().putString("NextAlarmTime", time);
    }

    private void putDrinkProgress(PutDataMapRequest mPutDataMapReq)
    {
        Context context = this.getApplicationContext();
        Preferences p = Preferences.getInstance(context);
        String date = p.getCurrentDate();

        DataMap dataMap = mPutDataMapReq.getDataMap();

        // The percentage is rounded to a whole number before scaling, e.g. 67.6 becomes 68 and is
        // sent as 0.68.
        int percent = Math.round(WaterDBManager.getInstance().getDailyPercent(context, date));
        dataMap.putFloat("progress", percent / 100.0f);
        WeightRecord wr = p.getWeightForDate(date);
        // The target is sent in millilitres when the user unit is "ML" in any letter case,
        // otherwise converted to ounces; waterUnit is included so the receiver knows which.
        if("ML".equalsIgnoreCase(p.getUserWaterUnit())) {
            dataMap.putDouble("target", wr.getCapacity());
        }else{
            dataMap.putDouble("target", UnitConversions.mlToOunces(wr.getCapacity()));
        }
        dataMap.putFloat("consumed", WaterDBManager.getInstance().getDailyTotal(context, date));

        mPutDataMapReq.getDataMap().putString("waterUnit", p.getUserWaterUnit());
    }

    private void putCupList(PutDataMapRequest mPutDataMapReq)
    {
        List<Cup> cups = CupOrderHelper.loadOrder(this.getApplicationContext());
        try {
            Gson gson = new Gson();
            // The cup list is sent as JSON wrapped in Base64, so the receiver must Base64-decode
            // before parsing; if serialization throws, the request is still sent without a cups
            // key.
            String jsonData = gson.toJson(cups);
            String encodeString = Base64.encodeToString(jsonData.getBytes(),
                    Base64.DEFAULT);
            mPutDataMapReq.getDataMap().putString("cups", encodeString);
        }catch (Exception ex)
        {
        }
    }

    private void putLanguage(PutDataMapRequest mPutDataMapReq)
    {
        Preferences preferences = Preferences.getInstance(this.getApplicationContext());
        int language = preferences.getLanguage();

        mPutDataMapReq.getDataMap().putInt("Language", language);

    }

    private void syncDrinkProgress()
    {
        // Each sync kind uses its own fixed path, so a new put replaces the previous data item for
        // that kind only.
        PutDataMapRequest mPutDataMapReq = PutDataMapRequest.create("/wear/drink/sync/progress");

        putDrinkProgress(mPutDataMapReq);

        putDataRequest(mPutDataMapReq);
    }

    private void syncCupList()
    {
        PutDataMapRequest mPutDataMapReq = PutDataMapRequest.create("/wear/drink/sync/cups");

        putCupList(mPutDataMapReq);

        putDataRequest(mPutDataMapReq);
    }

    private void syncNextAlarmTime()
    {
        PutDataMapRequest mPutDataMapReq = PutDataMapRequest.create("/wear/drink/sync/next_alarm_time");

        putNextAlarmTime(mPutDataMapReq);

        putDataRequest(mPutDataMapReq);
    }

    private void syncLanguage()
    {
        PutDataMapRequest mPutDataMapReq = PutDataMapRequest.create("/wear/drink/sync/language");

        putLanguage(mPutDataMapReq);

        putDataRequest(mPutDataMapReq);
    }

    private void syncAll()
    {
        // Writes four independent data items, each with its own put and callback; a failure in one
        // does not stop the others.
        syncDrinkProgress();
        syncCupList();
        syncNextAlarmTime();
        syncLanguage();
    }



    private void putDataRequest(PutDataMapRequest mPutDataMapReq) {
        Log.d(LOG_TAG, "Handheld DataApi:" + mPutDataMapReq.getUri().getPath());

        // The Data API only reports items whose content changed, so the timestamp makes every put
        // distinct and forces delivery even when the values are unchanged.
        mPutDataMapReq.getDataMap().putLong("timestamp", System.currentTimeMillis());
        PutDataRequest mPutDataReq = mPutDataMapReq.asPutDataRequest();
        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
                .putDataItem(mApiClient, mPutDataReq);
        // The callback only logs the outcome; this method returns before the put completes.
        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult dataItemResult) {
                try {
                    String uri = dataItemResult.getDataItem().getUri().getPath();
                    if (!dataItemResult.getStatus().isSuccess()) {
                        Log.e(LOG_TAG, "ERROR: failed to putDataItem" + uri + ", status code: "
                                + dataItemResult.getStatus().getStatusCode());
                    }else
                    {
                        Log.d(LOG_TAG, "send data item " + uri + "success");
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    // Sends a message to the given node using the Message API.
    private void sendStartActivityMessage(final String nodeId) {
        Log.d(LOG_TAG, "send start activity on wear message");
        // The payload is empty; the path alone tells the wearable what to do, and the result
        // callback gives up after one minute.
        PendingResult<MessageApi.SendMessageResult> pendingResult = Wearable.MessageApi
                .sendMessage(
                        mApiClient,
                        nodeId,
                        "/wear/drink/add",
                        new byte[0]);
        pendingResult.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
            @Override
            public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                if (sendMessageResult.getStatus().isSuccess()) {
                    Log.d(LOG_TAG, "send message to node:" + nodeId + "success!");
                } else {
                    Log.d(LOG_TAG, "send message to node:" + nodeId + "failed!");
                }
            }
        }, 1, TimeUnit.MINUTES);
    }

    /**
     * Returns a collection of connected nodes that this handheld device
     * has associated with the Wearable API.
     */

    private Collection<Node> getConnectedNodes() {
        // Blocks for up to 30 seconds, so it must only be called from the worker thread.
        NodeApi.GetConnectedNodesResult results =
                Wearable.NodeApi.getConnectedNodes(mApiClient).await(30, TimeUnit.SECONDS);
        return results.getNodes();
    }
}
