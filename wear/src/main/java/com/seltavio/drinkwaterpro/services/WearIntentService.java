/*
 * Runs as a queued background service on the watch and turns two intent actions into Wearable
 * messages for the handheld: adding a cup by id and requesting a full sync. Each request waits for
 * the Google API client connected in onCreate, lists the connected nodes and messages the nearby
 * ones. The send result goes back as a local broadcast that CupsActivity or HomeActivity listens
 * for. If the client cannot connect or no node is nearby, WearNotifier is told instead.
 */
package com.seltavio.drinkwaterpro.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.seltavio.drinkwaterpro.sync.WearNotifier;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * IntentService handles one intent at a time on a worker thread, which lets the blocking connect
 * and await calls below wait without holding up the UI.
 */
public class WearIntentService extends IntentService {
    private GoogleApiClient googleApiClient;
    public WearIntentService() {
        super(WearIntentService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        // connect returns at once. Each handler checks isConnected and, if it is false, blocks for
        // up to 30 seconds waiting for the connection.
        googleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty, so the client is released when the
        // queued work is done.
        googleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("WaterListenerService", "Handle intent:" + intent.getAction());
        if ("com.seltavio.drinkwaterpro.wear.action.Add_Cup".equals(intent.getAction())) {
            // A missing cupId is sent as 0. An action that matches neither string is logged and
            // then ignored.
            sendAddCupMessage(intent.getIntExtra("cupId", 0));
        } else if ("com.norhtpark.drinkwaterpro.wear.action.sync_all".equals(intent.getAction())) {
            syncAllToHandheld();
        }
    }

    private void syncAllToHandheld() {
        if (googleApiClient.isConnected() || googleApiClient.blockingConnect(30, TimeUnit.SECONDS).isSuccess()) {
            boolean isNodeNearby = false;
            // Unlike an add, which goes to the first nearby node only, the sync request goes to
            // every nearby node, and each send broadcasts its own result.
            for (Node node : getConnectedNodes()) {
                if (node.isNearby()) {
                    isNodeNearby = true;
                    final String id = node.getId();
                    Wearable.MessageApi.sendMessage(googleApiClient, node.getId(),
                            "/handheld/sync/all", new byte[0])
                            .setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                                @Override
                                public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                    boolean success = sendMessageResult.getStatus().isSuccess();
                                    if (!success) {
                                        Log.d("Message began", "Message sent failed:" + id);
                                    }
                                    Intent intent = new Intent("com.seltavio.drinkwaterpro.wear.sync.all.result");
                                    intent.putExtra("success", success);
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                }
                            }, 1, TimeUnit.MINUTES);
                }
            }
            if (!isNodeNearby) {
                WearNotifier.notifySyncFailed(getApplicationContext());
            }
        } else {
            Log.d("WaterListenerService", "connect to google play service error");
            WearNotifier.notifySyncFailed(getApplicationContext());
        }
    }

    private Collection<Node> getConnectedNodes() {
        // Blocks for up to one minute while the connected nodes are listed.
        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await(1, TimeUnit.MINUTES);
        return nodes.getNodes();
    }

    private void sendAddCupMessage(final int id) {
        if (googleApiClient.isConnected() || googleApiClient.blockingConnect(30, TimeUnit.SECONDS).isSuccess()) {
            boolean isNodeNearby = false;
            for (Node node : getConnectedNodes()) {
                if (node.isNearby()) {
                    isNodeNearby = true;
                    final String nodeId = node.getId();
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    DataOutputStream dataStream = new DataOutputStream(byteStream);
                    try {
                        // writeInt stores the id as 4 big-endian bytes, so id 5 goes out as 00 00
                        // 00 05.
                        dataStream.writeInt(id);
                        Log.d("WaterListenerService", "Send add cup message:" + id);
                        // The callback waits up to one minute for the send result and broadcasts
                        // both success and the cup id.
                        Wearable.MessageApi.sendMessage(googleApiClient, node.getId(),
                                "/handheld/cup/add", byteStream.toByteArray())
                                .setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                                    @Override
                                    public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                        boolean success = sendMessageResult.getStatus().isSuccess();
                                        if (!success) {
                                            Log.d("Message began", "Message sent failed:" + nodeId);
                                        }
                                        Intent intent = new Intent("com.seltavio.drinkwaterpro.wear.cups.add.result");
                                        intent.putExtra("success", success);
                                        intent.putExtra("id", id);
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                    }
                                }, 1, TimeUnit.MINUTES);
                        // The cup is sent to the first nearby node only
                        return;
                    } catch (IOException e) {
                        // If the write fails, the loop goes on to the next nearby node. The
                        // finally block closes both streams on that path and also after the return
                        // above.
                        e.printStackTrace();
                    } finally {
                        try {
                            byteStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            dataStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // When no node was nearby, nothing was sent, so WearNotifier reports the failure and
            // no result broadcast is sent.
            if (!isNodeNearby) {
                WearNotifier.notifyAddCupFailed(getApplicationContext());
            }
        } else {
            Log.d("WaterListenerService", "connect to google play service error");
            WearNotifier.notifyAddCupFailed(getApplicationContext());
        }
    }
}
