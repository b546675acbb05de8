/*
 * Shows the reminder and notification settings as a fixed-position list and turns each tap into a
 * stored change. Clicks are sent by row position to toggles, dialogs, the system ringtone picker
 * or other settings screens. Each handler writes to the default SharedPreferences or to
 * Preferences, then calls refreshList so that SettingAdapter rereads every visible row. Changes
 * that affect scheduling are followed by NotificationScheduler.sendBootBroadcast. onCreate must
 * set settingList, preferences and the adapter before any handler runs, because refreshList and
 * toggleSetting rely on them.
 */
package com.seltavio.drinkwaterpro.settings;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.DrawableLoader;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.BaseActivity;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SettingActivity;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.dialog.NotificationSoundDialog;
import com.seltavio.drinkwaterpro.dialog.SpinnerTimePickerDialog;
import com.seltavio.drinkwaterpro.dialog.VolumeDialog;
import com.seltavio.drinkwaterpro.model.AlarmSchedule;
import com.seltavio.drinkwaterpro.model.RangeSchedule;
import com.seltavio.drinkwaterpro.model.WeekdayUtils;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.AutoStartTipManager;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.SoundPlayer;
import com.seltavio.widget.CustomPopupMenu;
import com.seltavio.widget.MenuItemHelper;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Notification settings screen: reminder mode, smart or fixed reminders, sound, volume, vibration
 * and LED. Every change is written to preferences at once and the list is redrawn.
 */
public class NotificationSettingActivity extends BaseActivity {
	/**
	 * The list built in onCreate. refreshList casts its adapter back to SettingAdapter, so the
	 * adapter set there must stay in place.
	 */
	private ListView settingList;
	/**
	 * Chooses where navigateBack goes: 2 means SettingActivity and any other value means
	 * SplashActivity. readParentSource overwrites it from the launch intent.
	 */
	private int parentSource = 1;
	private int defaultMode = 0;
	/**
	 * The default shared preferences, also handed to the adapter so that the values toggled here
	 * and the values getView reads go through one object. It stays null when contentFailed ends
	 * onCreate early.
	 */
	private SharedPreferences preferences;
	/**
	 * Decides whether the extra no-reminder tip row is counted, and shows that tip when the row is
	 * tapped.
	 */
	private AutoStartTipManager autoStartTipManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// When the base class reports that content setup failed, nothing below runs. The list,
		// preferences and helper stay unset.
		if (contentFailed) {
			return;
		}
		readParentSource();
		// Created before the adapter, because its device check sets the row count a few lines
		// below.
		autoStartTipManager = new AutoStartTipManager(this, dialogHelper);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.notificationsSetting));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		settingList = (ListView) findViewById(R.id.setting_list);
		SettingAdapter adapter = new SettingAdapter(this);
		// Position 11, the "no reminder" tip row, exists only when autoStartTipManager flags the
		// device. Otherwise the list stops at position 10 and case 11 of the click handler is
		// unreachable.
		adapter.setItemCount(autoStartTipManager.isNoReminderDevice() ? 12 : 11);
		adapter.setPreferences(preferences);
		settingList.setAdapter(adapter);
		// Rows are identified only by position, so this switch must agree with getView and
		// isEnabled: 0, 2 and 5 are headers, 1 holds the mode buttons, 3 and 4 are smart and fixed
		// reminders, 6 to 10 are sound, volume, custom sound, vibration and LED, and 11 is the
		// optional tip. Positions 0, 1, 2 and 5 have no case, and row 1 handles its own button
		// clicks.
		settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				// Read once per click to decide what the smart and fixed rows do and to build the
				// log text of the toggles.
				Preferences settings = Preferences.getInstance(NotificationSettingActivity.this);
				switch (position) {
				case 3:
					// Tapping the smart row when smart mode is off switches to it directly and
					// reschedules. When it is already on, tapping opens the edit menu anchored on
					// the row's indicator.
					GoogleAnalyticsHelper.sendEventWithDebug(NotificationSettingActivity.this, "Settings", "Touch", "SmartNotification", 0L);
					if(!settings.isSmartReminder()){
						TrackerLog.getInstance(NotificationSettingActivity.this)
								.logToService("Switch to auto reminder");
						Preferences.getInstance(NotificationSettingActivity.this).setBoolean("SmartReminder", true);
						refreshList();
						NotificationScheduler.sendBootBroadcast(NotificationSettingActivity.this);
					}else{
						// The popup is anchored on the row's indicator view, which getView makes
						// visible only while smart mode is on.
						showPopupMenu(view.findViewById(R.id.list_item_indicator));
					}
					break;
				case 4:
					GoogleAnalyticsHelper.sendEventWithDebug(NotificationSettingActivity.this, "Settings", "Touch", "FixedTimeNotification", 0L);
					// Switching from smart to fixed goes through a confirmation dialog. When fixed
					// mode is already on, the tap opens its settings screen, which finishes this
					// activity.
					if(settings.isSmartReminder()){
						showReminderModeDialog(false);
					}else{
						openFixedTimeSettings();
					}
					// "SRK" is set once on the first tap; the list is refreshed only when it
					// changes.
					if(!settings.getBoolean("SRK", false)){
						settings.setBoolean("SRK", true);
						refreshList();
					}
					break;
				case 6:
					GoogleAnalyticsHelper.sendEventWithDebug(NotificationSettingActivity.this, "Settings", "Touch",
							"NotificationSound", 0L);
					// Flips the sound flag and redraws the list. Through isEnabled, rows 7 and 8
					// become enabled or disabled along with it.
					toggleSetting("notificationSoundEnableKey",
							true);
					TrackerLog.getInstance(NotificationSettingActivity.this)
							.logToService((settings.isNotificationSoundEnabled() ? "Enable"
									: "Disable") + "Notification sound");
					break;
				case 7:
					GoogleAnalyticsHelper.sendEventWithDebug(NotificationSettingActivity.this, "Settings", "Touch",
							"NotificationSoundVolume", 0L);
					// The chosen volume is applied to the system audio streams, not stored in
					// preferences.
					showVolumeDialog();
					break;
				case 8:
					GoogleAnalyticsHelper.sendEventWithDebug(NotificationSettingActivity.this, "Settings", "Touch",
							"SetNotificationSound", 0L);
					// This refresh runs as soon as the dialog is shown. Each sound choice
					// refreshes again after it has been stored.
					showSoundDialog();
					refreshList();
					break;
				case 9:
					GoogleAnalyticsHelper.sendEventWithDebug(NotificationSettingActivity.this, "Settings", "Touch", "Vibration", 0L);
					toggleSetting("vibrationEnableKey", true);
					TrackerLog.getInstance(NotificationSettingActivity.this).logToService((settings.isVibrationEnabled() ? "Enable" : "Disable") + "Vibration");
					break;
				case 10:
					GoogleAnalyticsHelper.sendEventWithDebug(NotificationSettingActivity.this, "Settings", "Touch", "LED", 0L);
					// LED defaults to false, unlike sound and vibration, which default to true.
					toggleSetting("LedEnable", false);
					TrackerLog.getInstance(NotificationSettingActivity.this).logToService((settings.isLedEnabled() ? "Enable" : "Disable") + "LED");
					break;
				case 11:
					GoogleAnalyticsHelper.sendEventWithDebug(NotificationSettingActivity.this, "Settings", "Touch", "No reminder", 0L);
					// Reachable only when onCreate counted the tip row, which needs
					// isNoReminderDevice to be true.
					clearNotificationComponents();
					break;
				}
			}
			
		});
	}
	
	private void clearNotificationComponents(){
		// Looks up the matching tip entry and passes it to the helper to show the no-reminder tip.
		Map.Entry<String, List<ComponentName>> tip = autoStartTipManager.findTipEntry(true);
		autoStartTipManager.showNoReminderTip(tip);
	}


	protected void showVolumeDialog() {
		// Reads the notification stream's maximum and current level so the dialog opens at the
		// present volume. For example, a maximum of 7 and a current level of 5 open it at 5 of 7.
		AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		int currentVolume = manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION); 
		VolumeDialog volumeDialog = new VolumeDialog(this, maxVolume, currentVolume, new VolumeDialog.VolumeDialogListener() {

			@Override
			public void onVolumeChosen(int value) {
				// The manager is fetched again inside the callback rather than captured from the
				// enclosing method.
				AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// When the ring stream is at zero and a nonzero volume is chosen, the ring stream
				// is lifted to 1 before the notification stream is set. Choosing 0 leaves the ring
				// stream untouched. Flag 0 means no system volume panel is shown.
				if(manager.getStreamVolume(AudioManager.STREAM_RING) == 0 && value != 0){
					manager.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
				}
				manager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, value, 0);
				// Row 7 reads the stream volume directly, so this redraw shows the new level, and
				// shows the red warning colour when the level is 0.
				refreshList();
				TrackerLog.getInstance(NotificationSettingActivity.this).logToService("change sound volume to " + value);
			}
		});
		showDialog(volumeDialog);
	}
	
	protected void showSoundDialog() {
		// The SoundPlayer instance is requested before the dialog opens. The result is not kept
		// here; the selection handlers call getInstance again to play their previews.
		SoundPlayer.getInstance(this);
		// "SSK" is set as soon as the sound dialog is opened, whether or not a sound is then
		// chosen.
		Preferences.getInstance(this).setBoolean("SSK", true);
		// Each listener method records an analytics event and then delegates. Style, classic and
		// second classic play a preview and store a built-in resource URL, while custom launches
		// the system ringtone picker.
		NotificationSoundDialog dialog = new NotificationSoundDialog(this, new NotificationSoundDialog.SoundListener() {
			
			@Override
			public void onStyleSoundSelected() {
				GoogleAnalyticsHelper.sendEventWithDebug(NotificationSettingActivity.this, "Settings", "Touch",
						"DefaultStyleSound", 0L);
				selectStyleSound();
			}
			
			@Override
			public void onCustomSoundSelected() {
				GoogleAnalyticsHelper.sendEventWithDebug(NotificationSettingActivity.this, "Settings", "Touch",
						"CustomNotificationSound", 0L);
				pickRingtone();
			}
			
			@Override
			public void onClassicSoundSelected() {
				GoogleAnalyticsHelper.sendEventWithDebug(NotificationSettingActivity.this, "Settings", "Touch",
						"DefaultNotificationSound", 0L);
				selectClassicSound();
			}
			@Override
			public void onClassicSound2Selected() {
				GoogleAnalyticsHelper.sendEventWithDebug(NotificationSettingActivity.this, "Settings", "Touch",
						"DefaultNotificationSound", 0L);
				selectClassicSound2();
			}
		});
		showDialog(dialog);
	}

	private void selectClassicSound2() {
		// Plays a preview of the chosen sound before storing it, as the other two built-in choices
		// do with 3 and 2.
		SoundPlayer.getInstance(this).playSoundOnStream(4, 1.0F, true);
		// The URL is written through a freshly built Preferences object. Row 8 reads it back
		// through Preferences.getInstance.
		Preferences settings = new Preferences(this);
		// The preview plays first, then the sound URL is stored. Setting the default-sound flag
		// makes row 8 label the sound from this URL rather than from a custom ringtone.
		settings.setNotificationSoundUrl("android.resource://com.seltavio.drinkwaterpro/raw/message2");
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("notification_default_sound_EnableKey", true);
		// commit updates the preferences before refreshList redraws row 8 with the new label.
		editor.commit();
		refreshList();
		GoogleAnalyticsHelper.sendEvent(this, "Type", "NotificationSound", "Classic2");
		TrackerLog.getInstance(this).logToService("Choose sound short classic");
	}

	private void selectStyleSound() {
		// Same sequence as selectClassicSound2, but with the water resource. Row 8 compares
		// against this exact URL to show the style label.
		SoundPlayer.getInstance(this).playSoundOnStream(3, 1.0F, true);
		Preferences settings = new Preferences(this);
		settings.setNotificationSoundUrl("android.resource://com.seltavio.drinkwaterpro/raw/water");
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("notification_default_sound_EnableKey", true);
		editor.commit();
		refreshList();
		GoogleAnalyticsHelper.sendEvent(this, "Type", "NotificationSound", "Style");
		TrackerLog.getInstance(this).logToService("Choose sound style");
	}

	protected void selectClassicSound() {
		SoundPlayer.getInstance(this).playSoundOnStream(2, 1.0F, true);
		Preferences settings = new Preferences(this);
		// This URL must equal the string row 8 compares against; otherwise the row falls through
		// to the second classic label.
		settings.setNotificationSoundUrl("android.resource://com.seltavio.drinkwaterpro/raw/message");
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("notification_default_sound_EnableKey", true);
		editor.commit();
		refreshList();
		GoogleAnalyticsHelper.sendEvent(this, "Type", "NotificationSound", "Classic");
		TrackerLog.getInstance(this).logToService("Choose sound classic");
	}
	
	protected void pickRingtone() {
		// The picker's answer comes back through onActivityResult under request code 1000.
		final Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		putRingtoneExtras(ringtoneIntent);
		startActivityForResult(ringtoneIntent, 1000);
	}
	
    private void putRingtoneExtras(Intent intent) {
        // The same key that onActivityResult writes and row 8 reads for the custom sound.
        final String KEY_ALERT = "preferencescreen_customize_sound";
        String currentSound = preferences.getString(KEY_ALERT, null);
        // A missing or empty stored sound passes a null existing URI, so the picker opens with
        // nothing preselected.
        Uri ringtone = !TextUtils.isEmpty(currentSound)? Uri.parse(currentSound) : null;
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtone);
        // The picker lists a Default entry that points at the system default ringtone URI. Row 8
        // recognises that URI and labels it System Default.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        // A Silent entry is offered. Picking it returns no URI, which onActivityResult stores as
        // an empty string.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        // Only ringtones are listed, which matches the TYPE_RINGTONE default URI above.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    }

	
	/**
	 * Called only from the fixed-time row, with false. The flag picks the title, the message, the
	 * analytics label and the mode stored when Apply is pressed.
	 */
	private void showReminderModeDialog(final boolean smart) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(smart ? R.string.auto_reminder : R.string.manual_reminder);
		builder.setMessage(smart ? R.string.reminder_interval_desc : R.string.manual_reminder_desc);
		builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				GoogleAnalyticsHelper.sendEventWithDebug(NotificationSettingActivity.this,
						"State", "ReminderMode", smart ? "Smart" : "Fixed", 0L);
				TrackerLog.getInstance(NotificationSettingActivity.this).logToService(
						"Switch to manual reminder");
				// Storing false turns smart mode off. The broadcast that follows rebuilds
				// scheduling under the new mode, and the redraw moves the radio check from row 3
				// to row 4.
				Preferences.getInstance(NotificationSettingActivity.this).setBoolean("SmartReminder", smart);
				refreshList();
				NotificationScheduler.sendBootBroadcast(NotificationSettingActivity.this);
			}
		});
		// Cancel stores nothing; the dialog just closes and the mode stays as it was.
		builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		showDialog(builder.create());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1000 is the request code used by pickRingtone. A null picked URI is stored as an empty
		// string. Clearing the default-sound flag makes row 8 read the custom URI instead of the
		// built-in sound URL.
		if(requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null){
			Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			String soundUrl = "";
			if (pickedUri != null) {
				soundUrl = pickedUri.toString();
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("preferencescreen_customize_sound", soundUrl);
			editor.putBoolean("notification_default_sound_EnableKey", false);
			editor.commit();
			// Besides the two SharedPreferences keys above, the URL is also stored through
			// Preferences and the custom-sound flag is set there.
			Preferences settings = new Preferences(this);
			settings.setNotificationSoundUrl(soundUrl);
			settings.setDiyNotificationSound(true);
			GoogleAnalyticsHelper.sendEvent(this, "Type", "NotificationSound", "Rington");
			TrackerLog.getInstance(this).logToService("Choose custom sound");
			refreshList();
		}
	}

	private void openFixedTimeSettings() {
		Intent intent = new Intent(this, FixedTimeSettingActivity.class);
		startActivity(intent);
		// This screen finishes on leaving, so returning from the fixed-time screen does not come
		// back here through the back stack.
		finish();
	}
	
	private void readParentSource() {
		Intent intent = getIntent();
		// Without the "ParentActivity" extra the field keeps its initial value 1, so back
		// navigation goes to SplashActivity.
		if(intent != null && intent.hasExtra("ParentActivity")){
			// Any stored integer is accepted, but only 2 changes the target of navigateBack.
			parentSource = intent.getIntExtra("ParentActivity", 1);
		}
	}

	/**
	 * Time mode opens the detailed time settings; otherwise the simple start and end screen opens.
	 * Either way this activity finishes.
	 */
	protected void openReminderTimeSettings() {
		boolean isTimeMode = Preferences.getInstance(this).isTimeMode();
		if(isTimeMode){
			Intent intent = new Intent(this, NotificationTimeSettingActivity.class);
			startActivity(intent);
			finish();
		}else{
			Intent intent = new Intent(this, SimpleTimeSettingActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void toggleSetting(String key, boolean defValue) {
		// The default here must match the default getView uses for the same key: true for sound
		// and vibration, false for LED. Otherwise the first tap would not flip what the row shows.
		boolean current = preferences.getBoolean(key, defValue);
		current = !current;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, current);
		editor.commit();
		// The preference key itself is used as the analytics action, with On or Off for the new
		// value.
		GoogleAnalyticsHelper.sendEventWithDebug(this, "State", key, current ? "On" : "Off", 0L);
		refreshList();
	}

	protected void showIntervalPicker() {
		TimePickerDialog.OnTimeSetListener timesetListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker picker, int hour, int minute) {
				// The picker's hours and minutes are flattened to minutes, e.g. 1:30 gives 90.
				// Accepted range is 20 to 180 minutes, or 5 to 180 in debug mode. Out-of-range
				// values only show a toast and keep the old interval.
				int interval = hour * 60 + minute;
				boolean valid = true;
				if(Preferences.getInstance(NotificationSettingActivity.this).isDebug()){
					if (interval < 5 || interval > 180) {
						Toast.makeText(NotificationSettingActivity.this,
								"Interval should be no shorter than 5 minutes and longer than 3 hours",
								Toast.LENGTH_LONG).show();
						valid = false;
					}
				}else{
					if (interval < 20 || interval > 180) {
						Toast.makeText(NotificationSettingActivity.this,
								R.string.invalide_preriod, Toast.LENGTH_LONG)
								.show();
						valid = false;
					}
				}
				if (valid) {
					GoogleAnalyticsHelper.sendEventWithDebug(NotificationSettingActivity.this,
							"Time", "Period", hour + ":" + minute, 0L);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("NotificationInterval", interval);
					editor.commit();
					refreshList();
					// The stored interval takes effect only once scheduling is rebuilt, hence the
					// broadcast after the commit.
					NotificationScheduler.sendBootBroadcast(NotificationSettingActivity.this);
				}
			}
		};
		// Defaults to 60 minutes, which opens the picker at 1 hour 0 minutes. getIntervalText uses
		// the same default so the row and the picker agree.
		int notificationPeriod = preferences.getInt("NotificationInterval", 60);
		// Example: a stored value of 95 opens the picker at 1 hour and 35 minutes, and confirming
		// 1:30 stores 90.
		int hour = notificationPeriod / 60;
		int minute = notificationPeriod % 60;
		SpinnerTimePickerDialog dialog = new SpinnerTimePickerDialog(this,
				timesetListener, hour, minute, 5, true);
		dialog.setTitle(getString(R.string.notification_interval));
		showDialog(dialog);
	}
	
	private void refreshList(){
		// Needs the adapter that onCreate set. notifyDataSetChanged makes the ListView call
		// getView again for the visible rows, which rereads every value.
		SettingAdapter adapter = (SettingAdapter)settingList.getAdapter();
		adapter.notifyDataSetChanged();
	}
	
	private void navigateBack(){
		// Back key and toolbar up both land here. A parent source of 2 returns to SettingActivity;
		// anything else, including the default 1, returns to SplashActivity. This activity always
		// finishes.
		if (parentSource == 2) {
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Returns early when content setup failed. No other work is done here in either case.
		if(contentFailed){
			return;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(contentFailed){
			return;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reported on every start, including the return from the ringtone picker.
		GoogleAnalyticsHelper.sendScreenViewWithDebug(this,
				"NotificationSettingActivity");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and always leaves through navigateBack; all other keys go to the
		// base class.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			navigateBack();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar up arrow enabled in onCreate arrives with the id android.R.id.home.
		if (item.getItemId() == android.R.id.home) {
			navigateBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	

	private void showPopupMenu(View view) {
		// The support-library PopupMenu is tried first, using the menu resource with the start-end
		// and interval items.
		try {
			PopupMenu menu = new PopupMenu(this, view);
			menu.inflate(R.menu.smart_reminder_edit_menu);
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					handleMenuItem(item.getItemId());
					// Returning false reports the click as not consumed, but the action has
					// already run in handleMenuItem.
					return false;
				}
			});
			menu.show();
		} catch (NoClassDefFoundError error) {
			error.printStackTrace();
			showFallbackMenu(view);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void showFallbackMenu(View view) {
		CustomPopupMenu menu = new CustomPopupMenu(this);
		// These ids must be the ones handleMenuItem checks, so that both menus behave the same
		// way.
		menu.addItem(R.id.menu_edit, R.string.notification_start_end);
		menu.addItem(R.id.menu_interval, R.string.notification_interval);
		menu.setOnMenuItemClickListener(new CustomPopupMenu.ListPopupMenuListener() {
			@Override
			public void onMenuItemClick(MenuItemHelper item) {
				handleMenuItem(item.getItemId());
			}
		});
		try{
			menu.show(view);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Shared by both menus. Start and end opens another screen and finishes this one, while
	 * interval opens a picker over this screen. Any other id is ignored.
	 */
	private void handleMenuItem(int itemId){
		switch (itemId) {
			case R.id.menu_edit:
				GoogleAnalyticsHelper.sendEventWithDebug(this, "Settings", "Touch", "ReminderStartAndEnd", 0L);
				openReminderTimeSettings();
				break;
			case R.id.menu_interval:
				GoogleAnalyticsHelper.sendEventWithDebug(this, "Settings", "Touch", "NotificationPeriod", 0L);
				showIntervalPicker();
				break;
		}
	}
	

	
	/**
	 * Fixed-layout adapter: each position is a specific setting row and getItem returns nothing.
	 * All row content is read from preferences and Preferences on every getView.
	 */
	private class SettingAdapter extends BaseAdapter{
		private Context context;
		/**
		 * Set by onCreate to 11 or 12 before the adapter is attached, and returned as is by
		 * getCount.
		 */
		private int itemCount;
		/**
		 * Fetched in the constructor, then replaced by setPreferences with the activity's
		 * instance.
		 */
		private SharedPreferences preferences;
		/**
		 * Captured once in the constructor and used by isEnabled and row 8. Rows 3 and 4 call
		 * getInstance again instead.
		 */
		private Preferences settings;
		public SettingAdapter(Context context){
			this.context = context;
			this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
			settings = Preferences.getInstance(context);
		}
		
		/**
		 * Replaces the preferences fetched in the constructor with the activity's instance, so
		 * reads and writes go through the same object.
		 */
		public void setPreferences(SharedPreferences preferences){
			this.preferences = preferences;
		}
		
		public void setItemCount(int itemCount){
			this.itemCount = itemCount;
		}
		
		@Override
		public int getCount() {
			return itemCount;
		}

		@Override
		public Object getItem(int pos) {
			// Rows have no backing item; getView reads every value from preferences instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		

		@Override
		public boolean isEnabled(int position) {
			boolean enabled = true; 
			// Example: with reminders inactive, every row from 2 on, including the tip row, is
			// disabled, so only row 1 stays usable. With sound off, rows 7 and 8 are disabled as
			// well.
			if(position > 1){
				enabled = settings.isReminderActive();
			}
			if(position == 7 || position == 8){
				enabled = enabled && settings.isNotificationSoundEnabled();
			}
			// section headers are never clickable
			if(position == 0 || position == 2 || position == 5){
				enabled = false;
			}
			return enabled;
		}
		
		@Override
		public int getItemViewType(int position) {
			// View types are 0 for headers, 1 for the mode buttons, 2 for subtitle rows 7, 8 and
			// 11, 3 for the radio rows 3 and 4, and 4 for the switch rows 6, 9 and 10. ListView
			// recycles views only within one type, and the tag casts in getView depend on that.
			if(position == 0 || position == 2 || position == 5){
				return 0;
			}else if(position == 3 || position == 4){
				return 3;
			}else if(position == 1){
				return 1;
			}else if(position == 6 || position == 9 || position == 10){
				return 4;
			}else{
				return 2;
			}
		}

		@Override
		public int getViewTypeCount() {
			// Must be one more than the highest type returned by getItemViewType, which is 4.
			return 5;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call sets only one of these: moderHolder for type 1 and holder for every other
			// type.
			ItemViewHolder holder = null;
			ReminderModeHolder moderHolder = null;
			// A new view is inflated only when no recycled view of the same type is offered.
			if(convertView == null){
				holder = new ItemViewHolder();
				if(getItemViewType(position) == 0){
					convertView = createSectionHeaderView(holder);				
				}else if(getItemViewType(position) == 2){
					convertView = createSubtitleView(holder);
				}else if(getItemViewType(position) == 3){
					convertView = createAutoReminderView(holder);
				}else if(getItemViewType(position) == 1){
					moderHolder = new ReminderModeHolder();
					convertView = createReminderModeView(moderHolder);
				}else if(getItemViewType(position) == 4){
					convertView = createSwitchItemView(holder);
				}
			}else{
				// Only type 1 rows carry a ReminderModeHolder tag. Every other layout is tagged
				// with an ItemViewHolder, so the cast must follow the view type.
				if(getItemViewType(position) != 1){
					holder = (ItemViewHolder) convertView.getTag();
				}else{
					moderHolder = (ReminderModeHolder) convertView.getTag();
				}
			}
			// Recycled views keep the colours and visibility set for their last position. The
			// new-feature badge and title colour are therefore reset before each row applies its
			// own state.
			if(holder != null){
				if(holder.newFeatureView != null){
					holder.newFeatureView.setVisibility(View.GONE);
				}
				if(getItemViewType(position) != 0 && holder.titleView != null){
					holder.titleView.setTextColor(getResources().getColor(R.color.title_text));
				}
			}
			// Each case uses only the holder fields its layout fills. For example, only type 3
			// layouts provide radioButton and indicatorView, and only type 4 layouts provide
			// switchView.
			switch (position) {
			case 0:
				holder.titleView.setText(R.string.reminder_mode);
				break;
			case 1:
				updateReminderModeViews(moderHolder);
				break;
			case 2:
				holder.titleView.setText(R.string.reminder_type);
				break;
			case 3:
				{
					// The title shows today's start and end times, such as "08:00-22:00", and the
					// subtitle shows the interval in minutes.
					String title = getStartEndText();
					String subtitle = getIntervalText();
					holder.titleView.setText(title);
					holder.subtitleView.setText(subtitle);
					holder.subtitleView.setVisibility(View.VISIBLE);
					holder.detailView.setVisibility(View.GONE);
					Preferences	settings = Preferences.getInstance(context);
					if(settings.isSmartReminder()){
						// The indicator is also the anchor for the edit popup opened from row 3.
						holder.indicatorView.setVisibility(View.VISIBLE);
					}else{
						holder.indicatorView.setVisibility(View.INVISIBLE);
					}
					holder.radioButton.setChecked(settings.isSmartReminder());
					if(settings.isReminderActive()){
						holder.titleView.setTextColor(context.getResources().getColor(R.color.title_text));
						holder.subtitleView.setTextColor(context.getResources().getColor(R.color.subtitle_text));
						holder.detailView.setTextColor(context.getResources().getColor(R.color.subtitle_text));
						// The radio button only reflects state. Making it non-clickable and
						// non-focusable lets taps reach the row's item click listener.
						holder.radioButton.setEnabled(true);
						holder.radioButton.setClickable(false);
						holder.radioButton.setFocusable(false);
					}else{
						holder.titleView.setTextColor(context.getResources().getColor(R.color.disabled_text));
						holder.subtitleView.setTextColor(context.getResources().getColor(R.color.disabled_text));
						holder.detailView.setTextColor(context.getResources().getColor(R.color.disabled_text));
						holder.indicatorView.setVisibility(View.INVISIBLE);
						holder.radioButton.setEnabled(false);
					}
				}
				break;
			case 4:
				{
					holder.titleView.setText(context.getString(R.string.manual_reminder));
					holder.subtitleView.setVisibility(View.VISIBLE);
					holder.detailView.setVisibility(View.GONE);
					// The subtitle lists up to five of today's fixed reminder times, followed by
					// "...".
					holder.subtitleView.setText(getSchedulesSummary());
					Preferences settings = Preferences.getInstance(context);
					// Rows 3 and 4 show opposite radio states, both taken from the same smart
					// flag.
					holder.radioButton.setChecked(!settings.isSmartReminder());
					if(!settings.isSmartReminder()){
						holder.indicatorView.setVisibility(View.VISIBLE);
					}else{
						holder.indicatorView.setVisibility(View.INVISIBLE);
					}
					if(settings.isReminderActive()){
						holder.titleView.setTextColor(context.getResources().getColor(R.color.title_text));
						holder.subtitleView.setTextColor(context.getResources().getColor(R.color.subtitle_text));
						holder.radioButton.setEnabled(true);
						holder.radioButton.setClickable(false);
						holder.radioButton.setFocusable(false);
					}else{
						holder.titleView.setTextColor(context.getResources().getColor(R.color.disabled_text));
						holder.subtitleView.setTextColor(context.getResources().getColor(R.color.disabled_text));
						holder.indicatorView.setVisibility(View.INVISIBLE);
						holder.radioButton.setEnabled(false);
					}
				}
				break;
			case 5:
				holder.titleView.setText(R.string.other);
				break;
			case 6:
				{
					holder.titleView.setText(context.getString(R.string.notificationsound));
					// Defaults to true, matching toggleSetting's call for this key. Red subtitle
					// text marks the sound as off; the same colour marks volume 0 and the
					// turned-off mode.
					boolean notiSoundEnabled = preferences.getBoolean("notificationSoundEnableKey", true);
					holder.switchView.setChecked(notiSoundEnabled);
					String text = notiSoundEnabled ? context.getString(R.string.state_on) : context.getString(R.string.state_off);
					holder.subtitleView.setText(text);
					
					if(!notiSoundEnabled){
						holder.subtitleView.setTextColor(Color.parseColor("#FF5B5B"));						
					}else{
						holder.subtitleView.setTextColor(context.getResources().getColor(R.color.subtitle_text));
					}
				}
				break;
			case 7:
				{
					holder.titleView.setText(context.getString(R.string.notification_volume));
					AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// The volume is read from the system on each redraw, so a change made outside
					// this screen shows at the next refresh.
					int currentVolume = manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION); 
					holder.subtitleView.setText(context.getString(R.string.notification_volume) + ": " + currentVolume);
					boolean notiSoundEnabled = preferences.getBoolean("notificationSoundEnableKey", true);
					if(!notiSoundEnabled){
						holder.titleView.setTextColor(context.getResources().getColor(R.color.disabled_text));
						holder.subtitleView.setTextColor(context.getResources().getColor(R.color.disabled_text));
					}else{
						holder.titleView.setTextColor(context.getResources().getColor(R.color.title_text));
						// With sound enabled, a volume of 0 turns the subtitle red.
						if(currentVolume == 0){
							holder.subtitleView.setTextColor(Color.parseColor("#FF5B5B"));
						}else{
							holder.subtitleView.setTextColor(context.getResources().getColor(R.color.subtitle_text));
						}
					}
				}
				break;
			case 8:
			{
				holder.titleView.setText(context.getString(R.string.notification_customize_sound));
				// Defaults to true, so until a custom ringtone is picked, the label comes from the
				// stored sound URL.
				boolean defaultSound = preferences.getBoolean("notification_default_sound_EnableKey", true);
				// With the default-sound flag set, the label comes from the stored sound URL. The
				// water resource shows the style sound, the message resource shows the classic
				// sound, and any other URL shows the second classic sound.
				if(defaultSound){
					String path = Preferences.getInstance(context).getNotificationSoundUrl();
					if(path.equals("android.resource://com.seltavio.drinkwaterpro/raw/water")){
						holder.subtitleView.setText(context.getString(R.string.style_sound));
					}else if(path.equals("android.resource://com.seltavio.drinkwaterpro/raw/message")){
						holder.subtitleView.setText(context.getString(R.string.classic_sound));
					}else{
						holder.subtitleView.setText(context.getString(R.string.classic_sound2));
					}
				}else{
					String soundUri = preferences.getString("preferencescreen_customize_sound", null);
					// Custom sound: no stored URI shows an empty label. The system default ringtone
					// URI is shown as "System Default". A URI for which RingtoneManager returns no
					// Ringtone is shown as "Silent".
					if(soundUri == null){
						holder.subtitleView.setText("");
					}else if(soundUri.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString())){
						holder.subtitleView.setText("System Default");
					}else{
						Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(soundUri));
						if(ringtone == null){
							holder.subtitleView.setText("Silent");
						}else{
							String title = ringtone.getTitle(context);
							// A ringtone whose title is null shows an empty label.
							holder.subtitleView.setText(title == null ? "" : title);
						}
					}
				}
				// Row 8 is greyed out under the same two conditions isEnabled uses to disable it.
				if(settings.isReminderActive() && settings.isNotificationSoundEnabled()){
					holder.titleView.setTextColor(context.getResources().getColor(R.color.title_text));
					holder.subtitleView.setTextColor(context.getResources().getColor(R.color.subtitle_text));
				}else{
					holder.titleView.setTextColor(context.getResources().getColor(R.color.disabled_text));
					holder.subtitleView.setTextColor(context.getResources().getColor(R.color.disabled_text));
				}
			}
			break;
			case 9:
				holder.titleView.setText(context.getString(R.string.vibration));
				// Defaults to true, matching toggleSetting's default for the vibration key, so the
				// switch and the first tap agree.
				boolean vibration = preferences.getBoolean("vibrationEnableKey", true);
				holder.switchView.setChecked(vibration);
				String text = vibration ? context.getString(R.string.state_on) : context.getString(R.string.state_off);
				holder.subtitleView.setText(text);
				break;
			case 10:
				holder.titleView.setText(context.getString(R.string.led));
				// Defaults to false, matching the LED toggle's default.
				boolean keepLighting = preferences.getBoolean("LedEnable", false);
				holder.switchView.setChecked(keepLighting);
				String text1 = keepLighting ? context.getString(R.string.state_on) : context.getString(R.string.state_off);
				holder.subtitleView.setText(text1);
				break;
			case 11:
				holder.titleView.setText(context.getString(R.string.no_reminder_tip));
				// The tip row always has red title text and no subtitle.
				holder.titleView.setTextColor(Color.parseColor("#FF5B5B"));
				holder.subtitleView.setVisibility(View.GONE);
				break;
			}
			
			return convertView;
		}
		
		private void updateReminderModeViews(ReminderModeHolder moderHolder) {
			Preferences settings = Preferences.getInstance(this.context);
			// The mode is an int from 0 to 3. For example, 2 selects the mute-when-ahead button
			// and shows the lazy reminder label.
			int mode = settings.getReminderMode();
			moderHolder.alwaysRemindButton.setSelected(false);
			moderHolder.muteReminderAheadButton.setSelected(false);
			moderHolder.noReminderAheadButton.setSelected(false);
			moderHolder.turnOffButton.setSelected(false);
			// The label is reset to the normal colour first, so only mode 0 leaves it red.
			moderHolder.reminderName.setTextColor(context.getResources().getColor(R.color.subtitle_text));
			// All four buttons are deselected first so exactly one shows as selected. An unknown
			// mode leaves none selected and keeps the previous label text.
			switch (mode) {
			case 3:
				moderHolder.alwaysRemindButton.setSelected(true);
				moderHolder.reminderName.setText(getString(R.string.auto_reminder));
				break;
			case 2:
				moderHolder.muteReminderAheadButton.setSelected(true);
				moderHolder.reminderName.setText(getString(R.string.lazy_reminder));
				break;
			case 1:
				moderHolder.noReminderAheadButton.setSelected(true);
				moderHolder.reminderName.setText(getString(R.string.no_reminder_ahead));
				break;
			case 0:
				moderHolder.turnOffButton.setSelected(true);
				moderHolder.reminderName.setText(getString(R.string.reminder_turned_off));
				moderHolder.reminderName.setTextColor(Color.parseColor("#FF5B5B"));
				break;
			}
		}

		private class ReminderModeHolder{
			/**
			 * Holds the four mode buttons and the label of the row 1 layout, and is stored as that
			 * view's tag.
			 */
			ImageButton alwaysRemindButton;
			ImageButton muteReminderAheadButton;
			ImageButton noReminderAheadButton;
			ImageButton turnOffButton;
			TextView reminderName;
		}
		
		/**
		 * One holder class serves every other layout. Each create method fills only the fields its
		 * layout has and leaves the rest null.
		 */
		private class ItemViewHolder {
			ImageView iconView;
			TextView titleView;
			TextView subtitleView;
			TextView detailView;
			SwitchCompat switchView;
			ImageView newFeatureView;
			ImageView indicatorView;
			RadioButton radioButton;
		}
		
		private View createSwitchItemView(ItemViewHolder holder) {
			// Inflated with a null parent, so the inflater does not apply layout params from the
			// row's root.
			View view = LayoutInflater.from(context).inflate(R.layout.list_item_switch, null);
			TextView titleTextView = (TextView) view.findViewById(R.id.list_item_title);
			TextView subtitleTextView = (TextView) view.findViewById(R.id.list_item_subtitle);
			SwitchCompat switchView = (SwitchCompat) view.findViewById(R.id.list_item_switch);
			ImageView iconView = (ImageView) view.findViewById(R.id.list_item_image);
			ViewGroup iconParent = (ViewGroup) iconView.getParent();
			// The switch layout hides its icon container; these rows have no icon.
			iconParent.setVisibility(View.GONE);
			holder.titleView = titleTextView;
			holder.subtitleView = subtitleTextView;
			holder.switchView = switchView;
			view.setTag(holder);
			return view;
		}
		
		private View createReminderModeView(ReminderModeHolder moderHolder) {
			View view = LayoutInflater.from(context).inflate(R.layout.list_item_reminder_mode, null);
			ImageButton turnOff = (ImageButton) view.findViewById(R.id.turn_off);
			ImageButton noRemindWhenAhead = (ImageButton) view.findViewById(R.id.no_reminder_ahead);
			ImageButton muteRemindWhenAhead = (ImageButton) view.findViewById(R.id.mute_reminder_ahead);
			ImageButton alwaysRemind = (ImageButton) view.findViewById(R.id.always_remind);
			TextView reminderName = (TextView) view.findViewById(R.id.reminder_name);
			// One listener serves all four buttons and tells them apart by view id.
			View.OnClickListener l = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ImageButton button = (ImageButton) v;
					// Tapping the already selected mode does nothing. Otherwise the new mode (0
					// off, 1, 2, 3) is saved and copied to today's mode. The rows are redrawn and
					// reminders are rescheduled.
					if(!button.isSelected()){
						Preferences settings = Preferences.getInstance(context);
						switch (v.getId()) {
						case R.id.turn_off:
							settings.setReminderMode(0);
							GoogleAnalyticsHelper.sendEvent(context, "ReminderMode", "Off", "Default");
							TrackerLog.getInstance(context).logToService(
									"Turn off reminder");
							break;
						case R.id.no_reminder_ahead:
							settings.setReminderMode(1);
							GoogleAnalyticsHelper.sendEvent(context, "ReminderMode", "NoReminderAhead", "Default");
							TrackerLog.getInstance(context).logToService(
									"switch to no reminder when ahead mode");
							break;
						case R.id.mute_reminder_ahead:
							settings.setReminderMode(2);
							GoogleAnalyticsHelper.sendEvent(context, "ReminderMode", "MuteReminderAhead", "Default");
							TrackerLog.getInstance(context).logToService(
									"switch to mute reminder when ahead mode");
							break;
						case R.id.always_remind:
							settings.setReminderMode(3);
							GoogleAnalyticsHelper.sendEvent(context, "ReminderMode", "AutoRemind", "Default");
							TrackerLog.getInstance(context).logToService(
									"switch to auto reminder mode");
							break;
						}
						// Today's mode is set to the value just stored before the rows are redrawn
						// and reminders are rescheduled.
						settings.setTodayReminderMode(settings.getReminderMode());
						notifyDataSetChanged();
						NotificationScheduler.sendBootBroadcast(context);
					}
				}
			};
			// Icons are loaded through DrawableLoader only when the view is created; recycled
			// views keep them.
			turnOff.setImageDrawable(DrawableLoader.getDrawable(context, R.drawable.icon_reminderoff));
			noRemindWhenAhead.setImageDrawable(DrawableLoader.getDrawable(context, R.drawable.icon_lessreminder));
			muteRemindWhenAhead.setImageDrawable(DrawableLoader.getDrawable(context, R.drawable.icon_soundoff));
			alwaysRemind.setImageDrawable(DrawableLoader.getDrawable(context, R.drawable.icon_normalreminder));
			turnOff.setOnClickListener(l);
			noRemindWhenAhead.setOnClickListener(l);
			muteRemindWhenAhead.setOnClickListener(l);
			alwaysRemind.setOnClickListener(l);
			moderHolder.turnOffButton = turnOff;
			moderHolder.noReminderAheadButton = noRemindWhenAhead;
			moderHolder.muteReminderAheadButton = muteRemindWhenAhead;
			moderHolder.alwaysRemindButton = alwaysRemind;
			moderHolder.reminderName = reminderName;
			view.setTag(moderHolder);
			return view;
		}

		private View createAutoReminderView(ItemViewHolder holder) {
			// Used for rows 3 and 4. Both rows hide detailView, and only row 3 colours it.
			View autoReminder = LayoutInflater.from(context).inflate(R.layout.list_item_auto_reminder, null);
			TextView titleTextView = (TextView) autoReminder.findViewById(R.id.list_item_title);
			TextView subtitleTextView = (TextView) autoReminder.findViewById(R.id.list_item_subtitle);
			TextView detailTextView = (TextView) autoReminder.findViewById(R.id.sub_detail_text);
			ImageView newFeatureView = (ImageView) autoReminder.findViewById(R.id.new_feature);
			ImageView indicatorView = (ImageView) autoReminder.findViewById(R.id.list_item_indicator);
			RadioButton radioButton = (RadioButton) autoReminder.findViewById(R.id.list_item_radio);
			holder.newFeatureView = newFeatureView;
			holder.titleView = titleTextView;
			holder.subtitleView = subtitleTextView;
			holder.detailView = detailTextView;
			holder.indicatorView = indicatorView;
			holder.radioButton = radioButton;
			autoReminder.setTag(holder);
			return autoReminder;
		}
		
		private View createSectionHeaderView(ItemViewHolder holder){
			// Headers fill only titleView; getView skips the title colour reset for type 0.
			View view = LayoutInflater.from(context).inflate(R.layout.list_section_head, null);
			TextView titleView = (TextView) view.findViewById(R.id.list_section_title);
			holder.titleView = titleView;
			view.setTag(holder);
			return view;
		}
		
		private View createSubtitleView(ItemViewHolder holder) {
			// Used for rows 7, 8 and 11. iconView is stored, but no row sets an image on it.
			View view = LayoutInflater.from(context).inflate(R.layout.list_item_subtitle, null);
			TextView titleTextView = (TextView) view.findViewById(R.id.list_item_title);
			TextView subtitleTextView = (TextView) view.findViewById(R.id.list_item_subtitle);
			ImageView iconView = (ImageView) view.findViewById(R.id.list_item_image);
			ViewGroup iconParent = (ViewGroup) iconView.getParent();
			// Subtitle rows hide their icon container the same way.
			iconParent.setVisibility(View.GONE);
			ImageView newFeatureView = (ImageView) view.findViewById(R.id.new_feature);
			holder.newFeatureView = newFeatureView;
			holder.titleView = titleTextView;
			holder.subtitleView = subtitleTextView;
			holder.iconView = iconView;
			view.setTag(holder);
			return view;
		}

	}

	private String getSchedulesSummary() {
		Preferences appSettings = Preferences.getInstance(this);
		// The weekday comes from Preferences.getCurrentDate, and only the fixed schedules for that
		// weekday are listed.
		int weekday = WeekdayUtils.getWeekdayOfDate(appSettings.getCurrentDate());
		List<AlarmSchedule> schedules = appSettings.getFixedTimeSchedules().getSchedulesOfWeekday(weekday);
		// One Calendar is reused for all times. Only the hour and minute are set, and the date
		// part stays today's.
		Calendar calendar = Calendar.getInstance();
		StringBuilder builder = new StringBuilder();
		Locale locale = getResources().getConfiguration().locale;
		// show at most the first five reminder times
		int count = Math.min(schedules.size(), 5);
		for(int i = 0; i < count; i++){
			calendar.set(Calendar.HOUR_OF_DAY, schedules.get(i).getHour());
			calendar.set(Calendar.MINUTE, schedules.get(i).getMinute());
			// Read inside the loop with a default of 24-hour format, so all listed times share one
			// format.
			boolean use24 = preferences.getBoolean("clock24key", true);
			if (use24) {
				builder.append(DateFormatUtil.formatTime(calendar.getTime(),
						locale));
			} else {
				builder.append(DateFormatUtil.format12HourTime(calendar.getTime(),
						locale));
			}
			builder.append(", ");
		}
		// Any appended time makes the length greater than 3, and then the trailing comma and space
		// are cut. Example: times 08:00 and 12:00 build "08:00, 12:00, ", which is trimmed to
		// "08:00, 12:00" and ends as "08:00, 12:00...". No schedules give "..." alone.
		if(builder.length() > 3){
			builder.delete(builder.lastIndexOf(","), builder.length());			
		}
		builder.append("...");
		return builder.toString();
	}
	
	private String getIntervalText(){
		// The interval is shown in minutes through the reminder_time_format string.
		String text = getString(R.string.reminder_time_format, ""
				+ preferences.getInt("NotificationInterval", 60));
		return text;
	}
	
	private String getStartEndText(){
		// Builds "start-end" for today's weekday range, e.g. "08:00-22:00". The clock24key
		// preference picks 24-hour or 12-hour format, defaulting to 24-hour.
		Preferences settings = Preferences.getInstance(this);
		int day = WeekdayUtils.getWeekdayOfDate(settings.getCurrentDate());
		// Only the start and end of today's range are used here; the interval comes from
		// getIntervalText.
		RangeSchedule range = settings.getTimeSchedules().getStartAndEndOfWeekday(day);
		Locale locale = getResources().getConfiguration().locale;
		StringBuilder builder = new StringBuilder();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, range.getStartHour());
		calendar.set(Calendar.MINUTE, range.getStartMinute());
		boolean use24 = preferences.getBoolean("clock24key", true);
		if (use24) {
			builder.append(DateFormatUtil.formatTime(calendar.getTime(),
					locale));
		} else {
			builder.append(DateFormatUtil.format12HourTime(calendar.getTime(),
					locale));
		}
		builder.append("-");
		calendar.set(Calendar.HOUR_OF_DAY, range.getEndHour());
		calendar.set(Calendar.MINUTE, range.getEndMinute());
		// The end time goes through the same format choice as the start, read again from the same
		// key and default.
		use24 = preferences.getBoolean("clock24key", true);
		if (use24) {
			builder.append(DateFormatUtil.formatTime(calendar.getTime(),
					locale));
		} else {
			builder.append(DateFormatUtil.format12HourTime(calendar.getTime(),
					locale));
		}
		return builder.toString();
	}
	
}
