/*
 * Shows three on/off rows for app sound, the finish congratulation and the cup chooser. Each row's
 * checked state is read from Preferences when the list is built. A tap flips the matching boolean
 * in the default shared preferences, logs the change, and rebuilds the whole list so every row
 * shows current values. ItemClickSupport routes taps to a row's stored action only when that row
 * is enabled.
 */
package com.seltavio.drinkwaterpro.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.BaseActivity;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SettingActivity;
import com.seltavio.drinkwaterpro.model.SettingItem;
import com.seltavio.drinkwaterpro.model.WaterRecord;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.widget.DividerDecoration;
import com.seltavio.widget.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

public class InterfaceSettingActivity extends BaseActivity {
	private SharedPreferences preferences;
	private Preferences settings;
	private RecyclerView recyclerView;
	/**
	 * Refilled in place by refreshItems and shared with the adapter, so the row order is sound,
	 * congratulation, then cup chooser.
	 */
	private List<SettingItem> settingItems = new ArrayList<SettingItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting2);
		if (!contentFailed) {
			// When the base class reports contentFailed, no views are looked up.
			init();
		}
	}

	private void init() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		settings = Preferences.getInstance(this);
		android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.interface_setting));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setupList();
	}

	private void setupList() {
		recyclerView = (RecyclerView) findViewById(R.id.setting_list2);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		refreshItems();
		RecyclerView.Adapter adapter = new SettingAdapter(settingItems);
		recyclerView.setAdapter(adapter);
		ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClick(RecyclerView recyclerView, int position, View v) {
				// -1 means the tapped view is no longer bound to an adapter position. Disabled
				// rows also ignore taps.
				if (position == -1) return;
				if (settingItems.get(position).isEnable()) {
					settingItems.get(position).getAction().onItemClick(null, v, position, 0);
				}
			}
		});
		DividerDecoration decoration = new DividerDecoration(this);
		recyclerView.addItemDecoration(decoration);
	}

	private void refreshItems() {
		settingItems.clear();
		settingItems.add(createSoundItem());
		settingItems.add(createCongratulationItem());
		settingItems.add(createCupChooserItem());
	}

	private SettingItem createCupChooserItem() {
		WaterRecord collectItem = new WaterRecord();
		collectItem.setTitle(getString(R.string.show_cup_chooser));
		// The checked state comes from a Preferences getter, while the tap writes by raw key. For
		// the row to show the new state after a tap, ShowCupChooser must be the value that
		// isShowCupChooser reads; the same holds for the other two rows.
		collectItem.setChecked(settings.isShowCupChooser());
		collectItem.setAction(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GoogleAnalyticsHelper.sendEventWithDebug(
						InterfaceSettingActivity.this, "Settings", "Touch", "ShowCupChooser", 0L);
				savePreference("ShowCupChooser", true);
			}
		});
		return collectItem;
	}

	private SettingItem createCongratulationItem() {
		WaterRecord collectItem = new WaterRecord();
		collectItem.setTitle(getString(R.string.show_congratulation));
		collectItem.setChecked(settings.isShowFinishAlert());
		collectItem.setAction(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GoogleAnalyticsHelper.sendEventWithDebug(
						InterfaceSettingActivity.this, "Settings", "Touch", "ShowFinishAlert", 0L);
				savePreference("ShowFinishAlert", true);
			}
		});
		return collectItem;
	}

	private SettingItem createSoundItem() {
		WaterRecord collectItem = new WaterRecord();
		collectItem.setTitle(getString(R.string.appsound));
		collectItem.setChecked(settings.isAppSoundEnabled());
		collectItem.setAction(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GoogleAnalyticsHelper.sendEventWithDebug(
						InterfaceSettingActivity.this, "Settings", "Touch", "App sound", 0L);
				savePreference("appSoundEnableKey", true);
			}
		});
		return collectItem;
	}

	/**
	 * Flips a stored boolean and reads a missing key as defaultValue. Example: with
	 * appSoundEnableKey absent and a default of true, false is written. commit() writes
	 * synchronously, so the write is finished before refreshAdapter re-reads the rows.
	 */
	private void savePreference(String prefKey, boolean defaultValue) {
		final boolean isOn = !preferences.getBoolean(prefKey, defaultValue);
		preferences.edit().putBoolean(prefKey, isOn).commit();
		GoogleAnalyticsHelper.sendEventWithDebug(this, "State", prefKey, (isOn) ? "On" :
				"Off", 0L);
		refreshAdapter();
	}

	/**
	 * Reuses the adapter created in setupList, which must be a SettingAdapter for the cast. The
	 * same list is refilled and handed back before a full redraw.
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
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsHelper.sendScreenViewWithDebug(this, "InterfaceSettingActivity");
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
}
