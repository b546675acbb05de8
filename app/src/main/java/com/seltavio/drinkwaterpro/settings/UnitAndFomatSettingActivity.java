/*
 * Shows a settings screen with four rows: water unit, weight unit, date format and 24-hour clock.
 * loadItems rebuilds the shared items list from the current preferences, and the SettingAdapter
 * holds that same list, so refreshList reloads it and notifies the adapter after each change. A
 * row tap goes through ItemClickSupport to that item's action. Each action sends an analytics
 * event and then either toggles a value or opens the date format dialog. The back key and the
 * toolbar home button both start SettingActivity and finish this one.
 */
package com.seltavio.drinkwaterpro.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.seltavio.common.TrackerLog;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.BaseActivity;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SettingActivity;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.SettingItem;
import com.seltavio.drinkwaterpro.model.SettingItem2;
import com.seltavio.drinkwaterpro.model.WaterRecord;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.UnitConversions;
import com.seltavio.drinkwaterpro.util.WearSync;
import com.seltavio.drinkwaterpro.util.WeightConverter;
import com.seltavio.widget.DividerDecoration;
import com.seltavio.widget.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

public class UnitAndFomatSettingActivity extends BaseActivity {

    private SharedPreferences preferences;

    private RecyclerView recyclerView;
    /**
     * Created once and refilled in place by loadItems, so the adapter and the click listener keep
     * pointing at the same list across refreshes.
     */
    private List<SettingItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting2);

        // When contentFailed is set, onCreate stops here, so preferences and the list are never
        // set up.
        if(contentFailed){
            return;
        }
        // Used for the date format and clock keys, while the unit and weight values go through the
        // Preferences wrapper.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.unit_format));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView)findViewById(R.id.setting_list2);

        setupRecyclerView();
    }

    private void setupRecyclerView(){
        recyclerView = (RecyclerView) findViewById(R.id.setting_list2);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        loadItems();
        SettingAdapter adapter = new SettingAdapter(items);
        recyclerView.setAdapter(adapter);
        // The listener reads items at tap time, so a tap always acts on the current rows after a
        // refresh.
        ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View v) {
                // Taps are ignored on rows with NO_POSITION and on disabled rows.
                if (position != RecyclerView.NO_POSITION && items.get(position).isEnable()) {
                    // Passes a null parent and an id of 0; the actions defined here ignore every
                    // argument.
                    items.get(position).getAction().onItemClick(null, v, position, 0);
                }
            }
        });
        recyclerView.addItemDecoration(new DividerDecoration(this));
    }
    private void loadItems(){
        // Clearing first keeps the list at exactly four rows, in this fixed order, each time the
        // items are rebuilt.
        items.clear();

        items.add(createUnitItem());
        items.add(createWeightItem());
        items.add(createDateFormatItem());
        items.add(createClock24Item());
    }

    private SettingItem createUnitItem(){
        SettingItem2 unit = new SettingItem2();
        unit.setTitle(getString(R.string.cup_default_unit_choose));
        unit.setShowSubtitle(true);
        unit.setShowImage(false);
        Preferences pref = new Preferences(this);
        // Any stored unit other than ML, in any letter case, is shown as ounces.
        if (pref.getUserWaterUnit().equalsIgnoreCase("ML")) {
            unit.setSubtitle(getString(R.string.cup_default_unit_ml));
        } else {
            unit.setSubtitle(getString(R.string.cup_default_unit_oz));
        }
        unit.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(UnitAndFomatSettingActivity.this, "Settings", "Touch", "Water unit", 0L);
                toggleWaterUnit();
            }
        });
        return unit;
    }

    /**
     * Flips between "ML" and "OZ" and converts today's total and the last cup into the new unit.
     * Values are saved back by string concatenation, so 8.5 is stored as "8.5".
     */
    private void toggleWaterUnit(){

        Preferences pref = new Preferences(this);
        if (pref.getUserWaterUnit().equalsIgnoreCase("ML")) {
            pref.setUserWaterUnit("OZ");

            // Today's total is stored as a string and parsed with Double.valueOf, which throws
            // NumberFormatException if the stored value is not numeric.
            double volume = UnitConversions.mlToOunces(Double.valueOf(pref.getUserWaterInfo()));
            pref.setUserWaterInfo(volume + "");

            double half_cup = Double.valueOf(pref.getUserLastWaterInfo());
            pref.setUserLastWaterInfo(UnitConversions.mlToOunces(half_cup) + "");

            // Stored cup sizes in the database are converted to the new unit as well, and then the
            // cup list is sent to the wearable.
            WaterDBManager.getInstance().convertCupUnits(this, "OZ");
            WearSync.syncCupList(this);

        } else {
            pref.setUserWaterUnit("ML");

            double volume = Double.valueOf(pref.getUserWaterInfo());
            volume = UnitConversions.ouncesToMl(volume);
            pref.setUserWaterInfo(volume + "");

            double half_cup = Double.valueOf(pref.getUserLastWaterInfo());
            pref.setUserLastWaterInfo(UnitConversions.ouncesToMl(half_cup) + "");

            WaterDBManager.getInstance().convertCupUnits(this, "ML");
            WearSync.syncCupList(this);
        }
        // Logs the unit read back from preferences after the switch, so the log shows the new
        // value.
        TrackerLog.getInstance(this).logToService("change water unit to " + pref.getUserWaterUnit());
        refreshList();
        refreshWidgets();
        // Reminders are rescheduled through the boot broadcast only when smart reminders or
        // today's first reminder mode are on.
        if (pref.isSmartReminder() || pref.isTodayReminderModeOne()) {
            NotificationScheduler.sendBootBroadcast(this);
        }
        WearSync.syncAll(this);
    }

    private SettingItem createWeightItem(){
        SettingItem2 unit = new SettingItem2();
        unit.setTitle(getString(R.string.weight_default_unit_choose));
        unit.setShowSubtitle(true);
        unit.setShowImage(false);

        Preferences pref = new Preferences(UnitAndFomatSettingActivity.this);
        if (pref.getWeightUnit().equalsIgnoreCase("LBS")) {
            unit.setSubtitle(getString(R.string.weight_default_unit_lbs));
        } else {
            unit.setSubtitle(getString(R.string.weight_default_unit_kg));
        }
        unit.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(UnitAndFomatSettingActivity.this, "Settings", "Touch", "Weight unit", 0L);
                toggleWeightUnit();
            }
        });
        return unit;
    }

    /**
     * Flips the weight unit between LBS and KG and converts the stored weight from the old unit
     * into the new one. Unlike the water unit toggle, it does not refresh widgets or sync the
     * wearable.
     */
    private void toggleWeightUnit(){
        Preferences pref = new Preferences(UnitAndFomatSettingActivity.this);
        if (pref.getWeightUnit().equalsIgnoreCase("LBS")) {
            pref.setWeightUnit("KG");
            WeightConverter converter = new WeightConverter();
            // Converts the weight from getWeight2 from LBS to KG and saves the result with
            // setWeight.
            pref.setWeight(converter.convertText("LBS","KG",pref.getWeight2(),1));
        } else {
            pref.setWeightUnit("LBS");
            WeightConverter converter = new WeightConverter();
            pref.setWeight(converter.convertText("KG", "LBS", pref.getWeight2(), 1));
        }

        TrackerLog.getInstance(UnitAndFomatSettingActivity.this).logToService("change weight unit to " + pref.getWeightUnit());
        refreshList();
    }


    private SettingItem createDateFormatItem(){
        SettingItem2 dateformat = new SettingItem2();
        dateformat.setTitle(getString(R.string.dateformat));
        dateformat.setShowSubtitle(true);
        dateformat.setShowImage(false);
        // The preference holds a 1-based index as a string, with a default of "9", so one is
        // subtracted to index the array: a stored "3" selects entry 2. The array must therefore
        // have at least nine entries for the default to work.
        int checkedItem = Integer.valueOf(preferences.getString("ListPreferenceDateFormat", "9")) - 1;
        String[] dateFormats = getResources().getStringArray(R.array.entriesvalue_list_dateformat_key_preference);
        dateformat.setSubtitle(dateFormats[checkedItem]);
        dateformat.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(
                        UnitAndFomatSettingActivity.
                                this, "Settings", "Touch", "DateFormat", 0L);
                showDateFormatDialog();
            }
        });
        return dateformat;
    }

    private SettingItem createClock24Item(){
        // A WaterRecord, so SettingAdapter shows this row as a checkbox row.
        WaterRecord clock24 = new WaterRecord();
        clock24.setTitle(getString(R.string.clock24));
        clock24.setShowSubtitle(true);
        clock24.setShowImage(false);
        clock24.setSubtitle(getString(R.string.clock24summary));
        clock24.setChecked(Preferences.getInstance(this).is24HourClock());
        clock24.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(UnitAndFomatSettingActivity.this, "Settings", "Touch", "24hour", 0L);
                // Flips the clock24key preference, saves it and refreshes the list so the checkbox
                // shows the new state.
                toggleBooleanPref("clock24key");
                // Reads the key after the toggle, so the log states the mode that is now in
                // effect.
                TrackerLog.getInstance(UnitAndFomatSettingActivity.this).logToService("Use" + (preferences.getBoolean("clock24key", true) ? "24" : "12") + "hour");
            }
        });
        return clock24;
    }

    private void refreshWidgets() {
        WearSync.sendWidgetUpdate(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and replaced by backToSettings, so the system's default back
        // handling never runs here.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            backToSettings();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            backToSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsHelper.
                sendScreenViewWithDebug(UnitAndFomatSettingActivity.
                        this, "UnitAndFormatSettingActivity");
    }

    protected void backToSettings() {
        // Starts SettingActivity and finishes this one, instead of returning to a SettingActivity
        // already on the back stack.
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
        finish();
    }

    protected void showDateFormatDialog() {
        // Same 1-based to 0-based conversion as in createDateFormatItem, used to pre-select the
        // saved entry.
        int checkedItem = Integer.valueOf(preferences.getString("ListPreferenceDateFormat", "9")) - 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(R.array.entriesvalue_list_dateformat_key_preference, checkedItem, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Reads the preference again at click time rather than reusing the value captured
                // when the dialog opened.
                int checkedItem = Integer.valueOf(preferences.getString("ListPreferenceDateFormat", "9")) - 1;
                if (checkedItem != which) {
                    // which is 0-based, so which + 1 is stored to keep the 1-based format. Picking
                    // the entry already saved writes nothing and skips the refresh.
                    preferences.edit().putString("ListPreferenceDateFormat", (which + 1) + "").commit();
                    refreshList();
                }
            }

        });
        builder.setTitle(getString(R.string.dateformat));
        Dialog dialog = builder.create();
        showDialog(dialog);
    }

    private void toggleBooleanPref(String key) {
        // A missing key counts as true, so the first toggle writes false.
        boolean state = preferences.getBoolean(key, true);
        state = !state;
        // commit writes synchronously, so refreshList right after it reads the new value.
        preferences.edit().putBoolean(key, state).commit();
        GoogleAnalyticsHelper.sendEventWithDebug(UnitAndFomatSettingActivity.this, "State", key, state ? "On" : "Off", 0L);
        refreshList();
    }

    private void refreshList(){
        loadItems();
        // Rebuilds all four rows and notifies the whole data set, since any single change can
        // alter several subtitles.
        recyclerView.getAdapter().notifyDataSetChanged();
    }
}
