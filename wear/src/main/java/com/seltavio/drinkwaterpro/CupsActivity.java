/*
 * Shows the watch's stored cups in a wearable list and, when one is tapped, passes its id to
 * WearIntentService, which adds it on the handheld. If no cups are stored yet, it shows a sync
 * message, asks for a full sync and starts with an empty adapter that refreshCups fills in later.
 * While resumed, it listens for two local broadcasts: a cups update reloads the list from
 * PrefsHelper, and an add result shows a success or failure confirmation and then returns to
 * HomeActivity two seconds later.
 */
package com.seltavio.drinkwaterpro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WearableListView;

import com.seltavio.drinkwaterpro.adapter.CupListAdapter;
import com.seltavio.drinkwaterpro.util.LocaleHelper;
import com.seltavio.drinkwaterpro.util.WearMessageHelper;
import com.seltavio.drinkwaterpro.data.PrefsHelper;
import com.seltavio.drinkwaterpro.analytics.Analytics;
import com.seltavio.drinkwaterpro.sync.WearNotifier;
import com.seltavio.drinkwaterpro.entity.Cup;
import com.seltavio.drinkwaterpro.services.WearIntentService;

import java.util.ArrayList;
import java.util.List;

public class CupsActivity extends Activity {
    private WearableListView cupList;
    private WearMessageHelper messageHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated after the stored language has been
        // applied; refreshCups applies it again on each update.
        LocaleHelper.applyLanguage(this, PrefsHelper.getLanguage(this));
        setContentView(R.layout.activity_cups);

        PreferenceManager.getDefaultSharedPreferences(this);
        messageHelper = new WearMessageHelper(this);

        cupList = (WearableListView) findViewById(R.id.wearable_list);
        // Only a null list counts as no data stored. An empty but non-null list takes the else
        // branch, which shows no rows and sends no sync request.
        if (loadCups() == null) {
            // No cups stored yet: ask the handheld for its data
            messageHelper.showMessage(getString(R.string.sync_data));
            WearNotifier.requestSyncAll(this);
            ArrayList<Cup> tempCups = new ArrayList<>();
            CupListAdapter itemAdapter = new CupListAdapter(this, tempCups);
            // An empty adapter is still attached because refreshCups casts the current adapter to
            // CupListAdapter and calls setCups on it.
            cupList.setAdapter(itemAdapter);
        } else {
            CupListAdapter itemAdapter = new CupListAdapter(this, loadCups());
            cupList.setAdapter(itemAdapter);
        }
        cupList.setClickListener(new CupClickListener(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreenView(this, "Cups");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both receivers are registered here and unregistered in onPause, so local broadcasts sent
        // while the activity is not in the foreground never reach them.
        LocalBroadcastManager.getInstance(this).registerReceiver(cupsUpdateReceiver,
                new IntentFilter("com.seltavio.drinkwaterpro.wear.cups.update"));
        LocalBroadcastManager.getInstance(this).registerReceiver(addResultReceiver,
                new IntentFilter("com.seltavio.drinkwaterpro.wear.cups.add.result"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the sync message shown in onCreate if it is still up when the user leaves.
        messageHelper.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cupsUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(addResultReceiver);
    }

    private BroadcastReceiver cupsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCups();
        }
    };

    /**
     * WearIntentService sends this after the message to the handheld completes. A missing success
     * extra is treated as a failure.
     */
    private BroadcastReceiver addResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("success", false)) {
                showAddSuccessMessage();
            } else {
                showAddFailedMessage();
            }
        }
    };

    final void onCupClicked(WearableListView.ViewHolder viewHolder) {
        // The adapter's long id is narrowed to int because WearIntentService reads it back with
        // getIntExtra, which falls back to 0 when the extra is absent.
        long id = (int) cupList.getAdapter().getItemId(viewHolder.getPosition());
        Analytics.sendEvent(this, "Cup", "Add", id + "");
        Intent intent = new Intent("com.seltavio.drinkwaterpro.wear.action.Add_Cup");
        intent.setClass(this, WearIntentService.class);
        intent.putExtra("cupId", (int) id);
        // The service connects and sends on its own worker thread, and the outcome comes back
        // through addResultReceiver.
        startService(intent);
    }

    /**
     * Unlike the success and failure confirmations, this one schedules no return to HomeActivity.
     */
    public void showAddOnPhoneMessage() {
        Intent intent = new Intent(this, ConfirmationActivity.class);
        intent.putExtra("animation_type", 2);
        intent.putExtra("message", getString(R.string.add_cup_on_phone));
        startActivity(intent);
    }

    final void showAddFailedMessage() {
        Intent intent = new Intent(this, ConfirmationActivity.class);
        intent.putExtra("animation_type", 3);
        intent.putExtra("message", getString(R.string.add_cup_fail));
        startActivity(intent);

        // The result broadcast is delivered on the main thread, so this Handler posts back to it.
        // After 2000 ms, openHome replaces this activity, even if the confirmation screen is still
        // showing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openHome();
            }
        }, 2000);
    }

    final void showAddSuccessMessage() {
        Intent intent = new Intent(this, ConfirmationActivity.class);
        intent.putExtra("animation_type", 1);
        intent.putExtra("message", getString(R.string.add_cup_success));
        startActivity(intent);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openHome();
            }
        }, 2000);
    }

    /**
     * Finishing here leaves only the new HomeActivity; HomeActivity.openCupsActivity does the same
     * in the other direction.
     */
    final void openHome() {
        startActivity(new Intent(CupsActivity.this, HomeActivity.class));
        finish();
    }

    public List<Cup> loadCups() {
        return PrefsHelper.getCups(this);
    }

    /**
     * Reuses the attached adapter and notifies it instead of replacing it, then dismisses the sync
     * message now that data has arrived.
     */
    final void refreshCups() {
        LocaleHelper.applyLanguage(this, PrefsHelper.getLanguage(this));
        CupListAdapter cupListAdapter = ((CupListAdapter) cupList.getAdapter());
        cupListAdapter.setCups(loadCups());
        cupListAdapter.notifyDataSetChanged();
        messageHelper.dismiss();
    }


}
