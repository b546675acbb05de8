/*
 * Shows settings for syncing drink and weight data with the SHealth partner. A master switch comes
 * first, then read and write toggles for each data type, grouped under disabled header rows. Each
 * toggle flips a flag in Preferences and rebuilds the whole list through refreshItems, so the
 * checked and enabled states follow the new flags. When a toggle is turned on, the screen also
 * asks SHealthManager for permissions. From onResume until onDestroy, a local broadcast receiver
 * waits for the partner connection action and runs the WearSync calls that the current flags
 * select.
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
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.BaseActivity;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SettingActivity;
import com.seltavio.drinkwaterpro.model.AlarmItem;
import com.seltavio.drinkwaterpro.model.ReminderEntry;
import com.seltavio.drinkwaterpro.model.SettingItem;
import com.seltavio.drinkwaterpro.shealth.SHealthManager;
import com.seltavio.drinkwaterpro.util.Actions;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.WearSync;
import com.seltavio.widget.DividerDecoration;
import com.seltavio.widget.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

public class SHealthSettingActivity extends BaseActivity {

    /**
     * Row order fixes the positions used by the divider exclusions and by the click handler.
     */
    private List<SettingItem> settingItems = new ArrayList<>();
    private RecyclerView settingList;
    /**
     * Non-null exactly while the receiver is registered with LocalBroadcastManager.
     */
    private BroadcastReceiver syncReceiver;

    private SharedPreferences prefs;

    private Preferences settings;

    private boolean syncEnabled = true;

    private boolean syncWithFit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting2);
        if (contentFailed) {
            return;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // settings must be set before setUpList, because every row factory reads its flags.
        settings = Preferences.getInstance(this);
        syncWithFit = Preferences.getInstance(this).getBoolean("SyncWithFit", false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.partners));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setUpList();
    }

    private void setUpList() {
        settingList = (RecyclerView)findViewById(R.id.setting_list2);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        settingList.setLayoutManager(layoutManager);

        loadItems();
        SettingAdapter adapter = new SettingAdapter(settingItems);
        settingList.setAdapter(adapter);

        ItemClickSupport.addTo(settingList).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        if (!settingItems.get(position).isEnable()) {
                            return;
                        }
                        settingItems.get(position).getAction().onItemClick(null,
                                v, position, 0);
                    }
                }
        );

        DividerDecoration itemDecoration = new DividerDecoration(this);
        // positions that get no divider
        int[] excludePos = new int[]{0, 1, 2, 4, 5};
        itemDecoration.setExcludedPositions(excludePos);
        settingList.addItemDecoration(itemDecoration);

    }

    private void loadItems() {
        // Clearing first lets refreshItems rebuild the rows in the same list without duplicates.
        settingItems.clear();
        settingItems.add(createSystemItem());
        settingItems.add(createSyncItem());

        settingItems.add(createWeightItem());
        settingItems.add(createSyncWeightToItem());
        settingItems.add(createSyncWeightFromItem());

        settingItems.add(createDrinkItem());
        settingItems.add(createSyncDrinkToItem());
        settingItems.add(createSyncDrinkFromItem());
    }

    private SettingItem createSystemItem() {
        AlarmItem systemItem = new AlarmItem();
        systemItem.setTitle(getString(R.string.systemSetting));
        // Header rows are disabled so the click handler ignores taps on them.
        systemItem.setEnable(false);
        return systemItem;
    }

    private SettingItem createSyncItem() {

        ReminderEntry syncItem = new ReminderEntry();
        syncItem.setTitle(getString(R.string.sync_with_shealth));
        syncItem.setChecked(settings.isSyncWithShealth());
        // The master switch is always tappable. The four data toggles take their enabled state
        // from it.
        syncItem.setEnable(true);
        syncItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleSync();
            }
        });
        return syncItem;
    }


    private SettingItem createWeightItem() {
        AlarmItem systemItem = new AlarmItem();
        systemItem.setTitle(getString(R.string.weight));
        systemItem.setEnable(false);
        return systemItem;
    }

    private SettingItem createSyncWeightFromItem() {

        ReminderEntry syncItem = new ReminderEntry();
        syncItem.setTitle(getString(R.string.sync_weight_from_shealth));
        syncItem.setChecked(settings.isReadWeightFromShealth());
        // Disabled while master sync is off. Turning sync off leaves this flag as it was, so it
        // reappears checked when sync is turned back on.
        syncItem.setEnable(settings.isSyncWithShealth());
        syncItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The new value is saved before refreshItems so the rebuilt row shows it.
                // Permissions are requested only when the flag turns on, never when it turns off.
                boolean newVal = !settings.isReadWeightFromShealth();
                settings.setReadWeightFromShealth(newVal);
                refreshItems();
                if (newVal) {
                    getSHealthManager().requestPermissions2();
                }
            }
        });
        return syncItem;
    }


    private SettingItem createSyncWeightToItem() {

        ReminderEntry syncItem = new ReminderEntry();
        syncItem.setTitle(getString(R.string.sync_weight_to_shealth));
        syncItem.setChecked(settings.isWriteWeightToShealth());
        syncItem.setEnable(settings.isSyncWithShealth());
        syncItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same sequence as the read-weight toggle: save the flipped flag, rebuild the
                // rows, request permissions only on enabling.
                boolean newVal = !settings.isWriteWeightToShealth();
                settings.setWriteWeightToShealth(newVal);
                refreshItems();
                if (newVal) {
                    getSHealthManager().requestPermissions2();
                }
            }
        });
        return syncItem;
    }

    private SettingItem createDrinkItem() {
        AlarmItem systemItem = new AlarmItem();
        systemItem.setTitle(getString(R.string.drink));
        systemItem.setEnable(false);
        return systemItem;
    }

    private SettingItem createSyncDrinkFromItem() {

        ReminderEntry syncItem = new ReminderEntry();
        syncItem.setTitle(getString(R.string.sync_drink_from_shealth));
        syncItem.setChecked(settings.isReadWaterFromShealth());
        syncItem.setEnable(settings.isSyncWithShealth());
        syncItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean newVal = !settings.isReadWaterFromShealth();
                settings.setReadWaterFromShealth(newVal);
                refreshItems();
                if (newVal) {
                    getSHealthManager().requestPermissions2();
                }
            }
        });
        return syncItem;
    }

    private SettingItem createSyncDrinkToItem() {

        ReminderEntry syncItem = new ReminderEntry();
        syncItem.setTitle(getString(R.string.sync_drink_to_shealth));
        syncItem.setChecked(settings.isWriteWaterToShealth());
        syncItem.setEnable(settings.isSyncWithShealth());
        syncItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same sequence as the other data toggles, for writing drink intake.
                boolean newVal = !settings.isWriteWaterToShealth();
                settings.setWriteWaterToShealth(newVal);
                refreshItems();
                if (newVal) {
                    getSHealthManager().requestPermissions2();
                }
            }
        });
        return syncItem;
    }

    /**
     * Unlike the data toggles, this requests permissions only when SHealthManager reports a
     * connection. Turning sync off just disables the four data rows on refresh.
     */
    private void toggleSync() {
        boolean newVal = !settings.isSyncWithShealth();
        settings.setSyncWithShealth(newVal);
        refreshItems();
        if (newVal && getSHealthManager().isConnected()) {
            getSHealthManager().requestPermissions2();
        }
    }

    private SHealthManager getSHealthManager() {
        // Looked up through getInstance on every use rather than kept in a field.
        return SHealthManager.getInstance(this);
    }

    /**
     * Reuses the adapter bound in setUpList, since loadItems refills the same list object;
     * notifyDataSetChanged then redraws every row. It must not run before setUpList, because
     * getAdapter would return null.
     */
    private void refreshItems() {
        SettingAdapter adapter = (SettingAdapter)settingList.getAdapter();
        loadItems();
        adapter.setItems(settingItems);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void goBack() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
        finish();
    }

    public void registerSyncReceiver() {
        // The null check means repeated onResume calls register only one receiver.
        if (syncReceiver == null) {
            syncReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts without a partner extra, or naming a package other than
                    // sHealthPackage, are ignored.
                    if (intent == null || !intent.hasExtra(Actions.extraPartner)) {
                        return;
                    }
                    String partnerName = intent.getStringExtra(Actions.extraPartner);
                    if (!Actions.FitnessPackages.sHealthPackage.equals(partnerName)) {
                        return;
                    }
                    // Each direction runs only if its flag is on. For example, with only
                    // read-water enabled, just readWaterIntakeFromSHealth runs and the weight
                    // request is skipped.
                    if (settings.isReadWaterFromShealth()) {
                        WearSync.readWaterIntakeFromSHealth(context);
                    }
                    if (settings.isWriteWaterToShealth()) {
                        WearSync.writeWaterIntakeToSHealth(context);
                        WearSync.deleteWaterIntakeFromSHealth(context);
                        WearSync.updateWaterIntakeInSHealth(context);
                    }
                    // One weight request serves both the read and write weight settings.
                    if (settings.isReadWeightFromShealth() || settings.isWriteWeightToShealth()) {
                        WearSync.requestSHealthWeightSync(context);
                    }

                    // LocalBroadcastManager delivers on the main thread, so the list can be
                    // rebuilt directly here.
                    refreshItems();
                }
            };
            // Registered with the in-process LocalBroadcastManager, so only broadcasts sent
            // through it arrive.
            LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver,
                    new IntentFilter(Actions.partnerConnectAction));
        }
    }

    public void unregisterSyncReceiver() {
        if (syncReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
            // Reset to null so a later registerSyncReceiver creates and registers a fresh
            // receiver.
            syncReceiver = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsHelper.sendScreenViewWithDebug(this, "SHealthSettingActivity");

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (contentFailed) {
            return;
        }
        // Registered on resume and unregistered only in onDestroy, so broadcasts still arrive
        // while the screen is paused or stopped.
        registerSyncReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (contentFailed) {
            return;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When setup stopped early, onResume also returned before registering, so there is no
        // receiver to remove.
        if (contentFailed) {
            return;
        }
        unregisterSyncReceiver();
    }

}
