/*
 * Runs one automatic backup upload per start and then stops. Creation builds a SyncManager and
 * registers a listener on its drive manager. Each start logs and calls uploadAutoBackup, and the
 * service stops when the upload succeeds or fails, or three minutes after start through a delayed
 * Handler message, whichever comes first. The download and cancel callbacks do nothing, so a
 * cancelled upload ends only through that timer.
 */
package com.seltavio.drinkwaterpro.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import com.seltavio.common.DriveListener;
import com.seltavio.common.SyncManager;
import com.seltavio.common.TrackerLog;

public class DriverSyncService extends Service {

    private SyncManager syncManager;

    /**
     * Any message stops the service regardless of its contents; the no-argument Handler binds to
     * the Looper of the thread that creates the service.
     */
    private final Handler stopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        syncManager = new SyncManager(this);
        syncManager.getDriveManager().setListener(new DriveListener() {
            @Override
            public void onUploadSucceeded(int type) {
                TrackerLog.getInstance(DriverSyncService.this).logToService("auto upload back file to google driver success");
                stopSelf();
            }

            @Override
            public void onUploadFailed(int type, int code) {
                TrackerLog.getInstance(DriverSyncService.this).logToService("auto upload back file to google driver failed:"+code);
                stopSelf();
            }

            @Override
            public void onDownloadFailed(int type, int code) {

            }

            @Override
            public void onDownloadSucceeded(int type) {

            }

            @Override
            public void onCancelled(int type) {

            }
        });

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through starts.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        TrackerLog.getInstance(this).logToService("auto upload backup to google driver");
        syncManager.uploadAutoBackup();
        // The three-minute message bounds the service's life when neither upload callback arrives,
        // and each start queues its own message.
        stopHandler.sendEmptyMessageDelayed(0, DateUtils.MINUTE_IN_MILLIS * 3);
    }
}
