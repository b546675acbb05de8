/*
 * Shows a four-row settings list for the Google Fit link: a disabled weight heading, a master sync
 * switch, and two direction switches that accept taps only while the master switch is on. Taps
 * pass from ItemClickSupport to each row's stored action, which either flips a preference or
 * starts a connect or disconnect through GoogleFitManager, and then the list is rebuilt from
 * current state. Turning sync on is asynchronous: the ready flag blocks further toggles until a
 * local broadcast reports the connect result, and the receiver stays registered across onPause
 * while that result is pending. Activity results go to the Fit client before the base class sees
 * them.
 */
package com.seltavio.drinkwaterpro.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.NetworkChecker;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.BaseActivity;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SettingActivity;
import com.seltavio.drinkwaterpro.fit.GoogleFitManager;
import com.seltavio.drinkwaterpro.intake.FitnessConnector;
import com.seltavio.drinkwaterpro.model.AlarmItem;
import com.seltavio.drinkwaterpro.model.ReminderEntry;
import com.seltavio.drinkwaterpro.model.SettingItem;
import com.seltavio.drinkwaterpro.util.Actions;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.widget.DividerDecoration;
import com.seltavio.widget.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

public class GoogleFitSettingActivity extends BaseActivity {
    private SharedPreferences preferences;
    private Preferences settings;
    private RecyclerView recyclerView;
    private List<SettingItem> settingItems = new ArrayList<SettingItem>();
    /**
     * Listens for the partner connect broadcast. It is null whenever no receiver is registered, so
     * register and unregister can each be called repeatedly.
     */
    private BroadcastReceiver syncReceiver;
    /**
     * Set on the first master-switch tap. Until then onActivityResult passes every result straight
     * to the base class.
     */
    private GoogleFitManager googleFitClient;
    /**
     * False from the moment a master-switch toggle starts until it completes or the connect
     * broadcast arrives. While false it blocks overlapping toggles and keeps the receiver
     * registered in onPause.
     */
    private boolean ready = true;
    private boolean receiverEnabled = true;
    /**
     * Current master-switch state. It is seeded from the stored SyncWithFit value and also decides
     * whether the two direction rows are enabled.
     */
    private boolean syncWithFit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting2);
        // When the base class reports contentFailed, no views are looked up. onResume and onPause
        // check the same flag so they never reach the list.
        if (!contentFailed) {
            init();
        }
    }

    private void init() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        settings = Preferences.getInstance(this);
        // Must be loaded before setupList, because the row builders read it for the checked and
        // enabled states.
        syncWithFit = Preferences.getInstance(this).getBoolean("SyncWithFit", false);
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.google_fit));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupList();
    }

    private void setupList() {
        recyclerView = (RecyclerView) findViewById(R.id.setting_list2);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Rows are filled before the adapter is created, so the first layout already shows all
        // four.
        refreshItems();
        RecyclerView.Adapter adapter = new SettingAdapter(settingItems);
        recyclerView.setAdapter(adapter);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // -1 is the position reported for a view no longer bound to an adapter position,
                // so there is no row to act on.
                if (position == -1) return;
                // Disabled rows ignore taps. This also keeps the weight row, which has no action,
                // from ever being dispatched.
                if (settingItems.get(position).isEnable()) {
                    settingItems.get(position).getAction().onItemClick(null, v, position, 0);
                }
            }
        });
        DividerDecoration decoration = new DividerDecoration(this);
        decoration.setDividerTypes(new int[]{0,4});
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * Refills the same list in a fixed order: weight, master switch, sync to Fit, sync from Fit.
     * Each builder reads current state, so calling this after any change refreshes every checked
     * and enabled value.
     */
    private void refreshItems() {
        settingItems.clear();
        settingItems.add(createWeightItem());
        settingItems.add(createSyncWithFitItem());
        settingItems.add(createSyncToFitItem());
        settingItems.add(createSyncFromFitItem());
    }

    private SettingItem createSyncFromFitItem() {
        ReminderEntry reminderItem = new ReminderEntry();
        reminderItem.setTitle(getString(R.string.sync_weight_from_fit));
        // A missing SyncFromFit key reads as on, which matches the default passed to
        // applySyncPreference on tap.
        reminderItem.setChecked(preferences.getBoolean("SyncFromFit", true));
        // Direction rows are tappable only while the master switch is on.
        reminderItem.setEnable(syncWithFit);
        reminderItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(GoogleFitSettingActivity.this, "Settings", "Touch", "ShowFinishAlert", 0L);
                applySyncPreference("SyncFromFit", true);
                Preferences pref = Preferences.getInstance(GoogleFitSettingActivity.this);
                // Logs the state that Preferences reports after the toggle.
                TrackerLog.getInstance(GoogleFitSettingActivity.this)
                        .logToService(((pref.isSyncFromFit()) ? "Enable" :
                                "Disable") + " sync from Google fit");
            }
        });
        return reminderItem;
    }

    private SettingItem createSyncToFitItem() {
        ReminderEntry reminderItem = new ReminderEntry();
        reminderItem.setTitle(getString(R.string.sync_weight_to_fit));
        reminderItem.setChecked(preferences.getBoolean("SyncToFit", true));
        reminderItem.setEnable(syncWithFit);
        reminderItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(GoogleFitSettingActivity.this, "Settings", "Touch", "SyncToFit", 0L);
                applySyncPreference("SyncToFit", true);
                Preferences pref = Preferences.getInstance(GoogleFitSettingActivity.this);
                TrackerLog.getInstance(GoogleFitSettingActivity.this)
                        .logToService(((pref.isSyncToFit()) ? "Enable" : "Disable") + " sync to Google fit");
            }
        });
        return reminderItem;
    }

    private SettingItem createSyncWithFitItem() {
        ReminderEntry reminderItem = new ReminderEntry();
        reminderItem.setTitle(getString(R.string.sync_with_google_fit));
        // Repeated taps while a connect is pending are dropped by the ready check in
        // toggleGoogleFitSync.
        reminderItem.setChecked(syncWithFit);
        reminderItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(GoogleFitSettingActivity.this, "Settings", "Touch", "GoogleFitSync", 0L);
                toggleGoogleFitSync();
                // syncWithFit has already been flipped at this point. When turning on, the logged
                // state is the requested one rather than the connect result, unless the offline
                // branch reverted it.
                TrackerLog.getInstance(GoogleFitSettingActivity.this)
                        .logToService(((syncWithFit) ? "Enable" : "Disable") + " Google fit sync");
            }
        });
        return reminderItem;
    }

    /**
     * A title-only row. It is disabled and has no action, so the click handler never calls into
     * it.
     */
    private SettingItem createWeightItem() {
        AlarmItem settingItem = new AlarmItem();
        settingItem.setTitle(getString(R.string.weight));
        settingItem.setEnable(false);
        return settingItem;
    }

    /**
     * Flips a stored boolean and treats a missing key as defaultValue. Example: with SyncToFit
     * absent and a default of true, the read gives true and false is written. apply() writes
     * asynchronously, and the event reports the new value as On or Off.
     */
    private void saveAndLogPreference(String prefKey, boolean defaultValue) {
        final boolean isOn = !preferences.getBoolean(prefKey, defaultValue);
        preferences.edit().putBoolean(prefKey, isOn).apply();
        GoogleAnalyticsHelper.sendEventWithDebug(GoogleFitSettingActivity.this, "State", prefKey, (isOn) ? "On" :
                "Off", 0L);
    }

    /**
     * Both directions are checked after every toggle, not only the one that changed. The list is
     * then rebuilt so the tapped checkbox shows its new value.
     */
    private void applySyncPreference(String prefKey, boolean defaultValue) {
        saveAndLogPreference(prefKey, defaultValue);
        Preferences pref = Preferences.getInstance(this);
        if (!pref.isSyncToFit()) {
            //當停用同步到Fit的功能時, 記錄"下次不再詢問"失效
            pref.setAlwaysSyncToFit(false);
        }
        if (!pref.isSyncFromFit()) {
            //當停用從Fit同步的功能時, 記錄"下次不再詢問"失效
            pref.setAlwaysSyncFromFit(false);
        }
        refreshAdapter();
    }

    /**
     * Flips the master switch. Turning on while offline reverts the flip at once, shows the
     * client's error dialog and leaves ready true. Turning on while online calls sync(false) and
     * leaves ready false, so the broadcast handled in registerSyncReceiver later sets the real
     * state and clears the block. Turning off disconnects, stores SyncWithFit as false and
     * finishes in one step.
     */
    private void toggleGoogleFitSync() {
        if (!ready) return;
        ready = false;
        syncWithFit = !syncWithFit;
        // The client is fetched even when the toggle is about to fail, because the offline branch
        // needs it for the error dialog and onActivityResult needs it for later results.
        googleFitClient = FitnessConnector.getInstance().connect(this);
        if (syncWithFit && !NetworkChecker.isConnected(this)) {
            ready = true;
            syncWithFit = !syncWithFit;
            googleFitClient.showErrorDialog(7);
            refreshAdapter();
        } else {
            // The list is redrawn before sync starts, so the direction rows become enabled at once
            // with the requested value.
            refreshAdapter();
            if (syncWithFit) {
                googleFitClient.sync(false);
            } else {
                googleFitClient.disconnect();
                Preferences.getInstance(this).setBoolean("SyncWithFit", false);
                GoogleAnalyticsHelper.sendEventWithDebug(GoogleFitSettingActivity.this, "State",
                        "SyncWithFit", "Off", 0L);
                ready = true;
            }
        }
    }

    /**
     * Casts back to SettingAdapter, so the adapter set in setupList must stay of that type. The
     * same list instance is refilled and handed back before the full redraw.
     */
    private void refreshAdapter() {
        SettingAdapter adapter = (SettingAdapter) recyclerView.getAdapter();
        refreshItems();
        adapter.setItems(settingItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Back and Up both open SettingActivity explicitly and finish this screen, rather than relying
     * on the back stack.
     */
    private void returnToSettings() {
        Intent settingActivity = new Intent(this, SettingActivity.class);
        startActivity(settingActivity);
        finish();
    }

    /**
     * Registers at most one receiver for the partner connect action. Only a broadcast that names
     * the Google Fit package and carries a connect result is acted on. That broadcast replaces
     * syncWithFit with the result, releases the ready block and redraws the list.
     */
    public void registerSyncReceiver() {
        if (syncReceiver == null) {
            syncReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) return;
                    if (intent.hasExtra(Actions.extraPartner)) {
                        String result = intent.getStringExtra(Actions.extraPartner);
                        if (Actions.FitnessPackages.googleFitPackage.equals(result) && intent.hasExtra(Actions
                                .extraPartnerConnectResult)) {
                            syncWithFit = intent.getBooleanExtra(Actions.extraPartnerConnectResult, false);
                            ready = true;
                            refreshAdapter();
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver,
                    new IntentFilter(Actions.partnerConnectAction));
        }
    }

    /**
     * Does nothing when no receiver is registered. Clearing the field lets registerSyncReceiver
     * create a fresh receiver on the next resume.
     */
    public void unregisterSyncReceiver() {
        if (syncReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
            syncReceiver = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsHelper.sendScreenViewWithDebug(this, "GoogleFitSettingActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!contentFailed) {
            registerSyncReceiver();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!contentFailed) {
            // While a toggle is pending, the receiver stays registered through the pause, so a
            // connect result sent while this screen is not in front still updates it.
            if (ready && receiverEnabled) {
                unregisterSyncReceiver();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters without conditions, which covers the case where onPause kept the receiver
        // registered.
        unregisterSyncReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToSettings();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnToSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces a null intent with an empty one and catches any exception from the launch, so a
     * failed launch returns silently to the caller.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            if (intent == null) {
                intent = new Intent();
            }
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Fit client gets first refusal on every result. The base class sees only results the
        // client reports as unhandled, or every result when no toggle has created a client yet.
        if (googleFitClient == null || !googleFitClient.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
