/*
 * Each failure call opens ConfirmationActivity with a message string. requestSyncAll starts
 * WearIntentService explicitly with its sync-all action.
 */
package com.seltavio.drinkwaterpro.sync;

import android.content.Context;
import android.content.Intent;
import android.support.wearable.activity.ConfirmationActivity;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.services.WearIntentService;

/**
 * Failure notices from WearIntentService's worker thread, shown as failure confirmations, and the
 * full-sync request to it.
 */
public class WearNotifier {

    public static void notifySyncFailed(Context context) {
        showFailure(context, R.string.sync_fail);
    }

    public static void notifyAddCupFailed(Context context) {
        showFailure(context, R.string.add_cup_fail);
    }

    private static void showFailure(Context context, int messageId) {
        Intent intent = new Intent(context, ConfirmationActivity.class);
        // The new-task flag is required because WearIntentService passes its application context,
        // not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("animation_type", 3);
        intent.putExtra("message", context.getString(messageId));
        context.startActivity(intent);
    }

    public static void requestSyncAll(Context context) {
        // The action keeps the spelling WearIntentService checks.
        Intent intent = new Intent("com.norhtpark.drinkwaterpro.wear.action.sync_all");
        // setClass makes the intent explicit, so the service is found by its class and the action
        // only selects the handler.
        intent.setClass(context, WearIntentService.class);
        context.startService(intent);
    }
}
