/*
 * Passes work to a watch sync service and a health data service by starting each one with an
 * explicit class and an action string, and tells widgets and the home screen to refresh through
 * broadcasts. Each method builds a new Intent and sends it right away, so the methods share no
 * state and can be called in any order. The only other state touched is the data-changed flag in
 * refreshHomeView. Each call returns once the request is handed to the system, before the service
 * or receiver has run.
 */
package com.seltavio.drinkwaterpro.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.service.WearIntentService;
import com.seltavio.drinkwaterpro.shealth.SHealthSyncService;

import java.util.List;

/**
 * Starts services by explicit class. The action string selects the operation inside the service.
 */
public class WearSync {
    public static void syncAll(Context context) {
        // This action asks for a full sync. The other WearIntentService actions each name a single
        // item, such as drink progress or the cup list.
        Intent intent = new Intent("com.seltavio.drinkwaterpro.action.sync.all");
        intent.setClass(context, WearIntentService.class);
        context.startService(intent);
    }

    public static void syncDrinkProgress(Context context) {
        Intent intent = new Intent("com.seltavio.drinkwaterpro.action.sync.drink_progress");
        intent.setClass(context, WearIntentService.class);
        context.startService(intent);
    }

    public static void syncNextAlarmTime(Context context) {
        // A string literal is not checked by the compiler, so a typo here or in the service only
        // shows up as a request that does nothing.
        Intent intent = new Intent("com.seltavio.drinkwaterpro.action.sync.next_alarm_time");
        intent.setClass(context, WearIntentService.class);
        context.startService(intent);
    }

    public static void syncCupList(Context context) {
        Intent intent = new Intent("com.seltavio.drinkwaterpro.action.sync.cup_list");
        intent.setClass(context, WearIntentService.class);
        context.startService(intent);
    }

    public static void syncLanguage(Context context) {
        Intent intent = new Intent("com.seltavio.drinkwaterpro.action.sync.language");
        intent.setClass(context, WearIntentService.class);
        context.startService(intent);
    }

    public static void sendWidgetUpdate(Context context) {
        // Limited to this package, so the widget providers registered for this action get it.
        Intent intent = new Intent("com.seltavio.drinkwaterpro.appwidget.update");
        // Without a package or class, the broadcast is implicit and goes to any matching receiver.
        // Setting the package keeps it inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Write, read, delete and update each have their own action string on SHealthSyncService.
     */
    public static void writeWeightToSHealth(Context context) {
        // This one uses a literal while requestSHealthWeightSync uses Actions.syncWeightAction, so
        // renaming an action means editing each place by hand.
        Intent intent = new Intent("com.seltavio.drinkwaterpro.action.sync_weight_write");
        intent.setClass(context, SHealthSyncService.class);
        context.startService(intent);
    }

    public static void requestSHealthWeightSync(Context context) {
        // Uses the shared constant, so it has to stay equal to what SHealthSyncService checks.
        Intent intent = new Intent(Actions.syncWeightAction);
        // None of these intents carry extras. Only the action string reaches the service.
        intent.setClass(context, SHealthSyncService.class);
        context.startService(intent);
    }

    public static void readWaterIntakeFromSHealth(Context context) {
        Intent intent = new Intent("com.seltavio.drinkwaterpro.action.sync_water_intake_read");
        intent.setClass(context, SHealthSyncService.class);
        context.startService(intent);
    }

    public static void writeWaterIntakeToSHealth(Context context) {
        Intent intent = new Intent("com.seltavio.drinkwaterpro.action.sync_water_intake_write");
        intent.setClass(context, SHealthSyncService.class);
        context.startService(intent);
    }

    public static void deleteWaterIntakeFromSHealth(Context context) {
        Intent intent = new Intent("com.seltavio.drinkwaterpro.action.sync_water_intake_delete");
        intent.setClass(context, SHealthSyncService.class);
        context.startService(intent);
    }

    public static void deleteAllWaterIntakeFromSHealth(Context context) {
        // This is a separate action from the single delete above. Swapping the two strings would
        // change which delete the service runs.
        Intent intent = new Intent("com.seltavio.drinkwaterpro.action.sync_water_intake_delete_all");
        intent.setClass(context, SHealthSyncService.class);
        context.startService(intent);
    }

    public static void updateWaterIntakeInSHealth(Context context) {
        Intent intent = new Intent("com.seltavio.drinkwaterpro.action.sync_water_intake_update");
        intent.setClass(context, SHealthSyncService.class);
        context.startService(intent);
    }

    public static void refreshHomeView(Context context) {
        Intent intent = new Intent("com.seltavio.drinkwaterpro.home.update.view");
        // A local broadcast reaches only receivers inside this app's process. The data-changed
        // flag is set as well.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // LocalBroadcastManager delivers sendBroadcast later on the main thread. A receiver
        // running there would see the flag already set when this is called from the main thread.
        Preferences.getInstance(context).setDataChanged(true);
    }

    /**
     * Logs the package of every activity that resolves the intent with the default category.
     * Returns true when at least one does.
     */
    public static boolean hasActivityFor(Context context, Intent checkIntent) {
        // MATCH_DEFAULT_ONLY keeps only activities that can start from an implicit intent with no
        // category chosen.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if(list != null && list.size() > 0) {
            for(ResolveInfo info : list) {
                // Only the package name of each match is logged, not the activity class.
                TrackerLog.getInstance(context.getApplicationContext()).logToService(info.activityInfo.packageName);
            }
        }
        return list.size() > 0;
    }
}
