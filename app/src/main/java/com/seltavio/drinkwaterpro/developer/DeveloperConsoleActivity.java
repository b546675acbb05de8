/*
 * Shows a debug screen as a vertical RecyclerView of five fixed rows: three rows that expand to
 * show stored strings (reminder times, fired notification times, errors), a footprints row, and a
 * row that fires a reminder notification at once. Taps reach each row's own listener through
 * ItemClickSupport. The expandable rows flip a boolean field and call refreshList, which rebuilds
 * every row so subtitles reflect both the new flag and the current stored values. Back and the
 * toolbar up arrow both leave by starting SettingActivity and finishing this activity.
 */
package com.seltavio.drinkwaterpro.developer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.seltavio.common.AppInfo;
import com.seltavio.drinkwaterpro.BaseActivity;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SettingActivity;
import com.seltavio.drinkwaterpro.model.SettingItem;
import com.seltavio.drinkwaterpro.model.SettingItem2;
import com.seltavio.drinkwaterpro.settings.SettingAdapter;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.widget.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * Developer Console
 */
public class DeveloperConsoleActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private List<SettingItem> settingItems = new ArrayList<SettingItem>();
    /**
     * This flag and the three below it are read only while a row is built, so a change has no
     * visible effect until buildItems runs again; all start false, so every row opens collapsed.
     */
    private boolean showReminderTimes;
    private boolean showErrors;
    private boolean showFootprints;
    private boolean showNotificationTimes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting2);

        // When BaseActivity has set contentFailed, toolbar and list setup are skipped and the
        // screen keeps only the inflated layout.
        if (contentFailed)
            return;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Developer Console");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.setting_list2);

        setupList();

    }

    private void setupList() {
        recyclerView = (RecyclerView) this.findViewById(R.id.setting_list2);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Items must exist before the adapter is created so the first layout pass already has all
        // five rows.
        buildItems();

        SettingAdapter settingAdapter = new SettingAdapter(settingItems);
        recyclerView.setAdapter(settingAdapter);
        final ItemClickSupport clickSupport = ItemClickSupport.addTo(recyclerView);
        clickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // NO_POSITION is reported when a tapped row has no resolved adapter position, for
                // example during a data change, so the tap is dropped instead of indexing the list
                // with -1.
                if (position != RecyclerView.NO_POSITION) {
                    // Rows whose isEnable() is false ignore taps entirely.
                    if (!settingItems.get(position).isEnable())
                        return;
                    // The row actions are AdapterView listeners driven from a RecyclerView, so a
                    // null parent and id 0 are passed; none of the listeners built here read those
                    // arguments.
                    settingItems.get(position).getAction().onItemClick(null, v, position, 0);
                }
            }
        });
    }

    /**
     * Clears and refills the same list object in a fixed order, so positions 0 to 4 are reminder
     * times, notification times, errors, footprints and show notification.
     */
    private void buildItems() {
        settingItems.clear();

        SettingItem reminderTimes = buildReminderTimesItem();
        settingItems.add(reminderTimes);

        SettingItem notificationTimes = buildNotificationTimesItem();
        settingItems.add(notificationTimes);

        SettingItem errors = buildErrorsItem();
        settingItems.add(errors);

        SettingItem footprints = buildFootprintsItem();
        settingItems.add(footprints);

        SettingItem reminder = buildShowNotificationItem();
        settingItems.add(reminder);
    }

    private SettingItem buildShowNotificationItem() {
        SettingItem2 buildItem = new SettingItem2();

        buildItem.setTitle("Show notification");
        buildItem.setShowSubtitle(false);
        buildItem.setShowImage(false);

        buildItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Fires a reminder notification on demand with all four boolean options false;
                // what those flags select is decided inside NotificationScheduler.
                NotificationScheduler.showReminderNotification(DeveloperConsoleActivity.this, false, false, false, false);
            }
        });
        return buildItem;
    }

    private SettingItem buildFootprintsItem() {
        SettingItem2 buildItem = new SettingItem2();

        buildItem.setTitle("Footprints");
        buildItem.setShowSubtitle(showFootprints);
        buildItem.setShowImage(false);
        // The footprints string is fetched each time the row is rebuilt, so toggling the row also
        // refreshes its content.
        buildItem.setSubtitle(AppInfo.getFootprints());

        buildItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFootprints = !showFootprints;
                refreshList();
            }
        });
        return buildItem;
    }

    private SettingItem buildErrorsItem() {
        SettingItem2 buildItem = new SettingItem2();

        buildItem.setTitle("Show Errors");
        buildItem.setImageResId(R.drawable.icon_notificationon);
        buildItem.setShowSubtitle(showErrors);
        buildItem.setShowImage(false);
        // Reads the text accumulated by ErrorLog.appendError; an unset key gives an empty subtitle
        // here, unlike the header ErrorLog uses as its own default.
        String errors = Preferences.getInstance(this).getString("Errors", "");
        buildItem.setSubtitle(errors);

        buildItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showErrors = !showErrors;
                refreshList();
            }
        });
        return buildItem;
    }

    private SettingItem buildNotificationTimesItem() {
        SettingItem2 buildItem = new SettingItem2();

        buildItem.setTitle("Show Notification showed times");
        buildItem.setImageResId(R.drawable.icon_notificationon);
        buildItem.setShowSubtitle(showNotificationTimes);
        buildItem.setShowImage(false);
        // Same expand-on-tap pattern as the errors row, backed by the FiredAlarmList preference
        // string.
        String showedTimes = Preferences.getInstance(this).getString("FiredAlarmList", "");
        buildItem.setSubtitle(showedTimes);

        buildItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showNotificationTimes = !showNotificationTimes;
                refreshList();
            }
        });
        return buildItem;
    }

    private SettingItem buildReminderTimesItem() {
        SettingItem2 buildItem = new SettingItem2();

        buildItem.setTitle("Show Reminder times");
        buildItem.setImageResId(R.drawable.icon_notificationon);
        buildItem.setShowSubtitle(showReminderTimes);
        buildItem.setShowImage(false);

        // The "AlarmList" preference is the source for the "Show Reminder times" item.
        String schedule = Preferences.getInstance(this).getString("AlarmList", "");
        buildItem.setSubtitle(schedule);

        buildItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showReminderTimes = !showReminderTimes;
                refreshList();
            }
        });

        return buildItem;
    }

    /**
     * Rebuilding every item rather than patching one keeps all subtitles in step with storage;
     * notifyDataSetChanged then rebinds every visible row.
     */
    private void refreshList() {
        buildItems();
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Back does not simply pop this activity; it goes through returnToSettings, the same as the
     * toolbar up arrow.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToSettings();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnToSettings();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts a new SettingActivity rather than returning to an existing one, then finishes this
     * activity so it leaves the back stack.
     */
    protected void returnToSettings() {
        Intent intent = new Intent(DeveloperConsoleActivity.this, SettingActivity.class);
        startActivity(intent);
        finish();
    }

}
