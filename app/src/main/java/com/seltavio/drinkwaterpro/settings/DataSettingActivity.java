/*
 * Builds a fixed list of four setting entries and routes each tap, by adapter position, to the
 * action stored on that entry. Backup, restore and clear all go through one SyncManager instance
 * created in onCreate. That instance is also handed authorization results in onResume and every
 * activity result in onActivityResult. Clearing asks for confirmation first, then deletes data,
 * resets stored totals and re-sends the reminder broadcast. The Back key and the Up button both go
 * to SettingActivity and close this screen.
 */
package com.seltavio.drinkwaterpro.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.AppInfo;
import com.seltavio.common.ShareHelper;
import com.seltavio.common.SyncManager;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.BaseActivity;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SettingActivity;
import com.seltavio.drinkwaterpro.dialog.BackupDialog;
import com.seltavio.drinkwaterpro.dialog.RestoreDialog;
import com.seltavio.drinkwaterpro.dialog.ToastHelper;
import com.seltavio.drinkwaterpro.model.SettingItem;
import com.seltavio.drinkwaterpro.model.SettingItem2;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.WearSync;
import com.seltavio.widget.DividerDecoration;
import com.seltavio.widget.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings list with backup, restore, clear-all and feedback entries. Each entry carries its own
 * click action.
 */
public class DataSettingActivity extends BaseActivity {

    private RecyclerView settingList;
    /**
     * Taps look entries up here by adapter position, so the order of this list must match the
     * order of the rows the adapter shows.
     */
    private List<SettingItem> items = new ArrayList<SettingItem>();
    private ShareHelper feedbackHelper;
    /**
     * Created only when content loaded. Backup and restore actions, the clear confirmation,
     * onResume and onActivityResult all rely on this single instance.
     */
    private SyncManager backupHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting2);

        // If content failed, no helpers are created and no list is built, so every field except
        // items stays null.
        if (!contentFailed){
            TrackerLog.getInstance(this).logToService("DataSettingActivity created");
            backupHelper = new SyncManager(this);
            feedbackHelper = new ShareHelper(this);
            this.setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setTitle(getString(R.string.backup_restore));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            settingList = (RecyclerView)findViewById(R.id.setting_list2);
            initList();
        }
    }

    private void initList(){
        settingList = (RecyclerView)findViewById(R.id.setting_list2);
        // Vertical and not reversed, so item 0 (backup) is the top row.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        settingList.setLayoutManager(layoutManager);
        // Must run before the adapter is built, so the adapter starts with all four entries.
        loadItems();
        SettingAdapter settingAdapter = new SettingAdapter(items);
        settingList.setAdapter(settingAdapter);
        // The tap handler is attached to the RecyclerView rather than bound per row, so it
        // receives the adapter position directly.
        ItemClickSupport.addTo(settingList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {

            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // -1 is a tap without an adapter position. Disabled items ignore taps. The action
                // gets a null AdapterView and id 0 because only the view and position are passed
                // on.
                if (position != -1 && items.get(position).isEnable())
                    items.get(position).getAction().onItemClick(null, v, position, 0);
            }
        });
        // Added after the adapter, but decorations apply to all rows whenever the list is laid
        // out.
        settingList.addItemDecoration(new DividerDecoration(this));
    }

    /**
     * The list is cleared first so that reloading never duplicates entries. The add order fixes
     * each entry's position.
     */
    private void loadItems() {
        items.clear();
        items.add(createBackupItem());
        items.add(createRestoreItem());
        items.add(createClearItem());
        items.add(createFeedbackItem());
    }

    private SettingItem createBackupItem() {
        // Backup and restore entries show only a title, with no subtitle or image.
        SettingItem2 backupTab = new SettingItem2();
        backupTab.setTitle(getString(R.string.backup_record_title));
        backupTab.setShowSubtitle(false);
        backupTab.setShowImage(false);
        backupTab.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                DataSettingActivity activity = DataSettingActivity.this;
                GoogleAnalyticsHelper.sendEventWithDebug(activity, "Settings", "Touch", "Backup", 0L);

                // On API 9 and above the user picks from a dialog. Below that, a local backup runs
                // directly without asking.
                if (Build.VERSION.SDK_INT >= 9){
                    // The dialog gets the activity's SyncManager, so whatever the user picks runs
                    // through the same helper that later receives the Drive and OAuth results.
                    BackupDialog backupDialog = new BackupDialog(activity, backupHelper);
                    backupDialog.setTitle(getString(R.string.backup_record_title));
                    showDialog(backupDialog);
                } else {
                    TrackerLog.getInstance(activity).logToService("Local backup");
                    backupHelper.localBackup();
                }
            }
        });
        return backupTab;
    }

    private SettingItem createRestoreItem() {
        SettingItem2 restoreTab = new SettingItem2();
        // The title string is shared with the restore dialog's title set below.
        restoreTab.setTitle(getString(R.string.restore_record_title));
        restoreTab.setShowSubtitle(false);
        restoreTab.setShowImage(false);
        restoreTab.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                DataSettingActivity activity = DataSettingActivity.this;
                GoogleAnalyticsHelper.sendEventWithDebug(activity, "Settings", "Touch", "Restore", 0L);

                // Same API split as backup: a dialog on API 9 and above, otherwise an immediate
                // local restore.
                if (Build.VERSION.SDK_INT >= 9){
                    RestoreDialog restoreDialog = new RestoreDialog(activity, backupHelper);
                    restoreDialog.setTitle(getString(R.string.restore_record_title));
                    showDialog(restoreDialog);
                } else {
                    TrackerLog.getInstance(activity).logToService("Local restore");
                    backupHelper.localRestore();
                }
            }
        });
        return restoreTab;
    }

    private SettingItem createClearItem() {
        SettingItem2 clearTab = new SettingItem2();
        clearTab.setTitle(getString(R.string.clear_all_record_title));
        // The subtitle uses the same string as the confirmation message in confirmClearData.
        clearTab.setShowSubtitle(true);
        clearTab.setShowImage(false);
        clearTab.setSubtitle(getString(R.string.clear_all_record));
        clearTab.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                DataSettingActivity activity = DataSettingActivity.this;
                TrackerLog.getInstance(activity).logToService("Clear data");
                GoogleAnalyticsHelper.sendEventWithDebug(activity, "Settings", "Touch", "Clear data", 0L);
                // The tap deletes nothing by itself. Data is removed only if the user confirms in
                // the dialog.
                activity.confirmClearData();
            }
        });
        return clearTab;
    }

    private SettingItem createFeedbackItem() {
        SettingItem2 feedback = new SettingItem2();
        feedback.setTitle(getString(R.string.feedback_title));
        feedback.setShowSubtitle(true);
        feedback.setShowImage(false);
        // Unlike the data entries, this one only opens the feedback flow and does not touch stored
        // records.
        feedback.setSubtitle(getString(R.string.feedback_sub));
        feedback.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                GoogleAnalyticsHelper.sendEventWithDebug(DataSettingActivity.this, "Settings", "Touch", "Data feedback", 0L);
                AppInfo.logEvent("Feedback");
                // feedbackHelper is created in onCreate with this activity, so the feedback flow
                // starts from this screen.
                feedbackHelper.sendFeedback();
            }
        });
        return feedback;
    }


    /**
     * Only acts when smart reminder is on, in which case it re-sends the boot broadcast through
     * NotificationScheduler.
     */
    private void scheduleReminders() {
        Preferences preferences = Preferences.getInstance(this);
        if (preferences.isSmartReminder()) {
            NotificationScheduler.sendBootBroadcast(this);
        }
    }

    protected void confirmClearData() {
        // Built on every tap, so each confirmation is a new dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.clear_all_record_title);
        alertDialog.setMessage(R.string.clear_all_record);
        alertDialog.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Health entries are deleted before the local clear, and this happens whether or
                // not the local clear succeeds.
                WearSync.deleteAllWaterIntakeFromSHealth(DataSettingActivity.this);
                // clearData reports success as a boolean. Only that result decides which toast is
                // shown and whether preferences are reset.
                boolean result = backupHelper.clearData();
                if(!result){
                    ToastHelper.show(DataSettingActivity.this, R.string.clear_all_record_toast_fail);
                }else{
                    ToastHelper.show(DataSettingActivity.this, R.string.clear_all_record_toast);
                    // Only after a successful clear: the clear flag is set, stored water info
                    // resets to "0.0" and the cup count to 0.
                    Preferences pre = new Preferences(DataSettingActivity.this);
                    pre.setClearData(true);
                    pre.setUserWaterInfo("0.0");
                    pre.setCupCount(0);
                    // Runs after the preference resets, so the reminder broadcast is re-sent
                    // against the cleared state.
                    scheduleReminders();
                }
            }
        });
        // A null listener means Cancel just dismisses the dialog and nothing is cleared.
        alertDialog.setNegativeButton(R.string.btnCancel, null);
        AlertDialog alert = alertDialog.create();
        showDialog(alert);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning true consumes the key, so the default back handling does not also
                // finish the activity a second time.
                backToSettings();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                backToSettings();
                // Up is handled here and reports true. Other menu items fall through to the
                // superclass.
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every start, including when content failed to load.
        GoogleAnalyticsHelper.sendScreenViewWithDebug(this, "DataSettingActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // backupHelper is only created when content loaded.
        if (!contentFailed) {
            // Called on every resume, not only after onCreate, so a result is handled whenever the
            // user returns to this screen.
            backupHelper.getDropboxManager().handleOAuthResult();
        }
    }

    protected void backToSettings() {
        // Starts a fresh SettingActivity, then finishes this one so it does not stay underneath.
        Intent intent = new Intent(DataSettingActivity.this, SettingActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            // A null intent is replaced with an empty one. Any exception from starting the
            // activity, such as no matching activity, is swallowed instead of crashing.
            super.startActivityForResult(intent == null ? new Intent() : intent, requestCode);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever the request code, is forwarded to the backup helper's result
        // handler.
        backupHelper.getDriveManager().onActivityResult(requestCode, resultCode, data);
    }
}
