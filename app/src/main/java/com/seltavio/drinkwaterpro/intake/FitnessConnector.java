/*
 * Holds at most one GoogleFitManager for the whole process. connect creates it on the first call,
 * along with a listener that captures that call's activity, and returns the same manager until
 * release clears the reference. A successful connection while the SyncWithFit flag is off turns
 * the flag on, sends analytics events and posts a local partner-connect broadcast with a true
 * result. A failure while the flag is off posts the same broadcast with false and releases the
 * manager. A finished or failed sync also releases it, so the next connect builds a fresh manager.
 */
package com.seltavio.drinkwaterpro.intake;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.fit.GoogleFitManager;
import com.seltavio.drinkwaterpro.fit.ScheduleChangeListener;
import com.seltavio.drinkwaterpro.util.Actions;
import com.seltavio.drinkwaterpro.util.Preferences;

public class FitnessConnector {


    private GoogleFitManager connection;

    /**
     * The holder class is loaded on the first getInstance call, so the single instance is created
     * lazily, and JVM class initialisation makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static FitnessConnector instance = new FitnessConnector();
    }

    private FitnessConnector(){

    }

    public static synchronized FitnessConnector getInstance() {
        return InstanceHolder.instance;
    }


    /**
     * Only getInstance is synchronized, not this method. Until release, later callers get the
     * manager built with the first caller's activity.
     */
    public GoogleFitManager connect(Activity activity) {
        if (connection == null) {
            connection = new GoogleFitManager(activity, new ScheduleChangeListener() {
                @Override
                public void onFitConnected() {
                    // The SyncWithFit check means the analytics events and partner broadcast go
                    // out only when the flag was off, not on every connection.
                    TrackerLog.getInstance(activity).logToService("Connect to Fitness succeed.");
                    Preferences preferences = Preferences.getInstance(activity);
                    if (!preferences.getBoolean("SyncWithFit", false)) {
                        preferences.setBoolean("SyncWithFit", true);
                        GoogleAnalyticsHelper.sendEventWithDebug(activity, "FitnessSync", "ConnectStatus", "Success", 0L);
                        GoogleAnalyticsHelper.sendEventWithDebug(activity, "State", "SyncWithFit", "On", 0L);
                        Intent intent = new Intent(Actions.partnerConnectAction);
                        intent.putExtra(Actions.extraPartner, Actions.FitnessPackages.googleFitPackage);
                        intent.putExtra(Actions.extraPartnerConnectResult, true);
                        // LocalBroadcastManager delivers the result only to receivers inside this
                        // app's process.
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                }

                @Override
                public void onFitConnectFailed(int errorCode) {
                    TrackerLog.getInstance(activity).logToService("Connect to Fitness failed.");
                    Preferences preferences = Preferences.getInstance(activity);
                    // The failure handling runs only when the flag is already off. When it is on,
                    // a failure is only logged and the manager is kept.
                    if (!preferences.getBoolean("SyncWithFit", false)) {
                        preferences.setBoolean("SyncWithFit", false);

                        GoogleAnalyticsHelper.sendEventWithDebug(activity, "FitnessSync", "ConnectStatus", "failed", 0L);
                        GoogleAnalyticsHelper.sendEventWithDebug(activity, "State", "SyncWithFit", "Off", 0L);
                        Intent intent = new Intent(Actions.partnerConnectAction);
                        intent.putExtra(Actions.extraPartner, Actions.FitnessPackages.googleFitPackage);
                        intent.putExtra(Actions.extraPartnerConnectResult, false);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        release();
                    }

                }

                @Override
                public void onSyncFinished(boolean weightChanged) {
                    // Dropping the reference after each sync means the next connect creates a new
                    // manager and listener.
                    release();
                }

                @Override
                public void onSyncFailed(int errorCode) {
                    release();
                }
            });
        }
        return connection;
    }

    /**
     * Only clears this class's reference and calls nothing on the manager itself.
     */
    public void release() {
        if (connection != null) {
            connection = null;
        }
    }

}
