/*
 * Lets the user view, add, edit, switch on or off, re-day and delete the reminder time schedules
 * held in a ScheduleManager loaded from Preferences. The schedules are shown as a list whose extra
 * last row offers adding a schedule or going back to the simple setting screen. Adding runs a
 * chain of dialogs: a type chooser, one or two time pickers, then a weekday chooser that appends
 * the schedule. Editing a row runs a shorter picker chain that updates it in place by list
 * position. Both chains pass the picked times through the shared startHour, startMinute, endHour
 * and endMinute fields, so a start picker must finish before the end picker that reads them. Every
 * change goes through checkReschedule, which may set rescheduleNeeded, and then refreshList, which
 * redraws, saves the list back to Preferences and, when flagged, broadcasts to SystemBootReceiver.
 */
package com.seltavio.drinkwaterpro.settings;

import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.FontCache;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.BaseActivity;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.dialog.ScheduleAddDialog;
import com.seltavio.drinkwaterpro.dialog.ScheduleAddDialog.ScheduleAddListener;
import com.seltavio.drinkwaterpro.dialog.SimpleTimePickerDialog;
import com.seltavio.drinkwaterpro.dialog.WeekdayDialog;
import com.seltavio.drinkwaterpro.dialog.WeekdayDialog.WeekdayDialogListener;
import com.seltavio.drinkwaterpro.model.AlarmSchedule2;
import com.seltavio.drinkwaterpro.model.RangeSchedule;
import com.seltavio.drinkwaterpro.model.Schedule;
import com.seltavio.drinkwaterpro.model.ScheduleManager;
import com.seltavio.drinkwaterpro.model.WeekdayUtils;
import com.seltavio.drinkwaterpro.service.SystemBootReceiver;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.widget.CustomPopupMenu;
import com.seltavio.widget.CustomPopupMenu.ListPopupMenuListener;
import com.seltavio.widget.MenuItemHelper;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Extends BaseActivity, whose contentFailed flag gates setup: when it is set, onCreate and onStart
 * skip the toolbar, list and analytics work.
 */
public class NotificationTimeSettingActivity extends BaseActivity {

	/**
	 * The in-memory schedule list; adapter positions index straight into it, and refreshList
	 * writes it back to Preferences after each change.
	 */
	private ScheduleManager scheduleList;
	/**
	 * Set by checkReschedule when a change touches an enabled schedule for today, and cleared by
	 * rescheduleIfNeeded just before it broadcasts.
	 */
	private boolean rescheduleNeeded;
	/**
	 * End time chosen by the second picker of a range chain; it stays here until saveTimeInterval,
	 * updateWakeupAndSleep or updateInterval copies it into the schedule.
	 */
	private int endHour;
	private int endMinute;
	/**
	 * Start time chosen by the first picker of a range chain; the end picker's callback reads it
	 * together with the end fields to validate and save the interval.
	 */
	private int startHour;
	private int startMinute;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_times);
		if (!contentFailed) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(getString(R.string.notification_start_end));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// reOrder runs before the adapter is built, since every later callback looks schedules
			// up by the adapter position it was bound with.
			scheduleList = Preferences.getInstance(this).getTimeSchedules();
			scheduleList.reOrder();
			listView = (ListView) findViewById(R.id.notification_times_list);
			ScheduleAdapter adapter = new ScheduleAdapter(scheduleList);
			listView.setAdapter(adapter);
			
			// Logs both the system and the app clock setting, so the two 24-hour choices can be
			// compared in the tracker log.
			String sysFormat = DateFormat.is24HourFormat(this) ? "24hrs" : "12hrs";
			String appFormat = Preferences.getInstance(this).is24HourClock() ? "24hrs" : "12hrs";
			String str = "System 24-hour format:"+sysFormat+"Application 24-hour format:"+appFormat;
			TrackerLog.getInstance(this).logToService(str);
		}
	}

	/**
	 * Shows one row per schedule plus a trailing add row; it reads the same ScheduleManager the
	 * activity edits, so notifyDataSetChanged is enough to pick up changes.
	 */
	private class ScheduleAdapter extends BaseAdapter {

		ScheduleManager schedules;

		public ScheduleAdapter(ScheduleManager schedules) {
			this.schedules = schedules;
		}

		@Override
		public int getCount() {
			// The extra one is the add row, so an empty list still shows one row.
			return schedules.getSchedules().size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Rows are not served through getItem; callers use getSchedule with the position
			// instead.
			return null;
		}

		@Override
		public int getItemViewType(int position) {
			// Only the position one past the last schedule is type 1, the add row; all other
			// positions are schedule rows of type 0.
			return (position == schedules.getSchedules().size()) ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Context context = NotificationTimeSettingActivity.this;
			// Add row branch: offers the add-schedule chooser and the return to the simple setting
			// screen.
			if (getItemViewType(position) != 0) {

				AddItemHolder aih = null;
				// A recycled view is reused only if its tag holds the matching holder type, since
				// the two row layouts differ.
				if (convertView != null && convertView.getTag() instanceof AddItemHolder) {
					aih = (AddItemHolder) convertView.getTag();
				} else {
					LayoutInflater inflater = LayoutInflater.from(context);
					convertView = inflater.inflate(R.layout.add_schedule_item, null);
					LinearLayout addLayout = (LinearLayout) convertView.findViewById(R.id.add_layout);
					LinearLayout backToSimpleLayout = (LinearLayout) convertView.findViewById(R.id.back_to_simple_layout);
					aih = new AddItemHolder();
					aih.addLayout = addLayout;
					aih.backToSimpleLayout = backToSimpleLayout;
					convertView.setTag(aih);
				}
				// Listeners are set again on each bind, replacing any left on a recycled view.
				aih.addLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						showAddScheduleDialog();

					}
				});
				aih.backToSimpleLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						handleBackPressed();

					}
				});

			} else {
				ScheduleHolder holder = null;
				// Same reuse check as the add row; a view inflated for the add row is never bound
				// as a schedule row.
				if (convertView != null && convertView.getTag() instanceof ScheduleHolder) {
					holder = (ScheduleHolder) convertView.getTag();
				} else {
					LayoutInflater inflater = LayoutInflater.from(context);
					convertView = inflater.inflate(R.layout.time_schedule_item, null);
					ImageView iconView = (ImageView) convertView.findViewById(R.id.rule_icon);
					TextView titleView = (TextView) convertView.findViewById(R.id.rule_title);
					// Typefaces are set once at inflation and then stay with the recycled view.
					Typeface tf = FontCache.getInstance().getTypeface(context, "sans-serif-light");
					titleView.setTypeface(tf);
					TextView contentView = (TextView) convertView.findViewById(R.id.rule_content);
					contentView.setTypeface(tf);
					TextView weekdaysView = (TextView) convertView.findViewById(R.id.rule_weekdays);
					Typeface light = FontCache.getInstance().getTypeface(context, "Roboto-Bold.ttf");
					weekdaysView.setTypeface(light);
					SwitchCompat enableSwitch = (SwitchCompat) convertView.findViewById(R.id.rule_switch);
					ImageView editIconView = (ImageView) convertView.findViewById(R.id.rule_editor);
					holder = new ScheduleHolder();
					holder.iconView = iconView;
					holder.titleView = titleView;
					holder.contentView = contentView;
					holder.weekdaysView = weekdaysView;
					holder.enableSwitch = enableSwitch;
					holder.editIconView = editIconView;

					convertView.setTag(holder);
				}

				Calendar cal = Calendar.getInstance(java.util.Locale.getDefault());
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				Locale locale = context.getResources().getConfiguration().locale;
				Schedule schedule = getSchedule(position);
				// Reads the 24-hour choice under "clock24key", true when unset; the time text is
				// drawn smaller in 12-hour form.
				boolean clock24 = settings.getBoolean("clock24key", true);
				if (clock24) {
					holder.contentView.setTextSize(32.0f);
				} else {
					holder.contentView.setTextSize(26.0f);
				}
				// The schedule type picks the icon, the title and how the time text is built; the
				// case comments name the types.
				switch (schedule.getType()) {
				case 4: // whole day off
					holder.iconView.setImageResource(R.drawable.icon_notificationoff);
					holder.titleView.setText(NotificationTimeSettingActivity.this
							.getString(R.string.whole_day_off));
					holder.contentView.setText(NotificationTimeSettingActivity.this
							.getString(R.string.whole_day));
					break;
				case 1: { // wake up and sleep
					RangeSchedule rs = (RangeSchedule) schedule;
					holder.iconView.setImageResource(R.drawable.icon_wakeup);
					holder.titleView.setText(NotificationTimeSettingActivity.this
							.getString(R.string.wakeup_sleep));

					StringBuilder sb = new StringBuilder();
					// The calendar keeps today's date and only hour and minute are set, so only
					// the time part of the formatted Date matters; start and end are joined by
					// "-".
					cal.set(Calendar.HOUR_OF_DAY, rs.getStartHour());
					cal.set(Calendar.MINUTE, rs.getStartMinute());
					if (clock24) {
						sb.append(DateFormatUtil.formatTime(cal.getTime(), locale));
					} else {
						sb.append(DateFormatUtil.format12HourTime(cal.getTime(), locale));
					}
					sb.append("-");
					cal.set(Calendar.HOUR_OF_DAY, rs.getEndHour());
					cal.set(Calendar.MINUTE, rs.getEndMinute());
					if (clock24) {
						sb.append(DateFormatUtil.formatTime(cal.getTime(), locale));
					} else {
						sb.append(DateFormatUtil.format12HourTime(cal.getTime(), locale));
					}
					holder.contentView.setText(sb.toString());
					break;
				}
				case 2: { // meal time
					AlarmSchedule2 alarmSchedule = (AlarmSchedule2) schedule;
					// The meal title and icon are chosen by the stored name, "Lunch" or "Dinner".
					if ("Lunch".equals(alarmSchedule.getName())) {
						holder.iconView.setImageResource(R.drawable.icon_lunch);
						holder.titleView.setText(NotificationTimeSettingActivity.this
								.getString(R.string.lunch_time));
					} else if ("Dinner".equals(alarmSchedule.getName())) {
						holder.iconView.setImageResource(R.drawable.icon_dinner);
						holder.titleView.setText(NotificationTimeSettingActivity.this
								.getString(R.string.dinner_time));
					}
					cal.set(Calendar.HOUR_OF_DAY, alarmSchedule.getHour());
					cal.set(Calendar.MINUTE, alarmSchedule.getMinute());
					StringBuilder sb = new StringBuilder();
					if (clock24) {
						sb.append(DateFormatUtil.formatTime(cal.getTime(), locale));
					} else {
						sb.append(DateFormatUtil.format12HourTime(cal.getTime(), locale));
					}
					holder.contentView.setText(sb.toString());
					break;
				}
				case 3: { // noon sleep or do not disturb
					RangeSchedule rs = (RangeSchedule) schedule;
					// Within type 3 the name "NoonSleep" picks the noon sleep look; any other name
					// is shown as do not disturb.
					if ("NoonSleep".equals(rs.getName())) {
						holder.iconView.setImageResource(R.drawable.icon_noonsleep);
						holder.titleView.setText(NotificationTimeSettingActivity.this
								.getString(R.string.noon_sleep));
					} else {
						holder.iconView.setImageResource(R.drawable.icon_donotdisturb);
						holder.titleView.setText(NotificationTimeSettingActivity.this
								.getString(R.string.donotdisturb));
					}
					StringBuilder sb = new StringBuilder();
					cal.set(Calendar.HOUR_OF_DAY, rs.getStartHour());
					cal.set(Calendar.MINUTE, rs.getStartMinute());
					if (clock24) {
						sb.append(DateFormatUtil.formatTime(cal.getTime(), locale));
					} else {
						sb.append(DateFormatUtil.format12HourTime(cal.getTime(), locale));
					}
					sb.append("-");
					cal.set(Calendar.HOUR_OF_DAY, rs.getEndHour());
					cal.set(Calendar.MINUTE, rs.getEndMinute());
					if (clock24) {
						sb.append(DateFormatUtil.formatTime(cal.getTime(), locale));
					} else {
						sb.append(DateFormatUtil.format12HourTime(cal.getTime(), locale));
					}
					holder.contentView.setText(sb.toString());
				}
				}
				// If is wake up and sleep, don't show switch.
				if (schedule.getType() == 1) {
					holder.enableSwitch.setVisibility(View.GONE);
				} else {
					holder.enableSwitch.setVisibility(View.VISIBLE);
					// The old listener is removed before setChecked, else setting the state on a
					// recycled view would fire setScheduleEnabled for the position that view last
					// showed.
					holder.enableSwitch.setOnCheckedChangeListener(null);
					holder.enableSwitch.setChecked(schedule.isEnable());
					holder.enableSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// The position is captured when the row is bound; notifyDataSetChanged
							// rebinds rows, so it stays current after list changes.
							setScheduleEnabled(position, isChecked);

						}
					});
				}
				// Tapping a row opens its menu anchored on the edit icon; the holder is read back
				// from the clicked view's tag.
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ScheduleHolder holder = (ScheduleHolder) v.getTag();
						showItemMenu(position, holder.editIconView);

					}
				});
				// Filled from the schedule's weekday bit mask; see formatWeekdays.
				holder.weekdaysView.setText(formatWeekdays(context, schedule));
			}
			return convertView;
		}

		private class AddItemHolder {
			LinearLayout addLayout;
			LinearLayout backToSimpleLayout;
		}

		private class ScheduleHolder {
			ImageView iconView;
			TextView titleView;
			TextView contentView;
			TextView weekdaysView;
			SwitchCompat enableSwitch;
			ImageView editIconView;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (contentFailed) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!contentFailed) {
			// The screen view is reported only when the layout loaded.
			GoogleAnalyticsHelper.sendScreenViewWithDebug(this, "NotificationTimeSettingActivity");
		}
	}

	/**
	 * Logs the schedule with its times, days and state, then deletes it by position and saves
	 * through refreshList.
	 */
	protected void removeSchedule(int position) {
		Schedule s = getSchedule(position);
		StringBuilder sb = new StringBuilder();
		sb.append("Delete schedule ").append(buildScheduleDescription(s));
		if (s.isEnable()) {
			sb.append(" Active");
		} else {
			sb.append(" ~Active");
		}
		TrackerLog.getInstance(this).logToService(sb.toString());

		// Runs before the delete while the schedule is still readable, so removing an enabled
		// schedule active today sets the reschedule flag.
		checkReschedule(s);
		scheduleList.deleteSchedule(position);
		refreshList();
	}

	/**
	 * Opens the type chooser and builds a new schedule with starting values for the chosen type
	 * and name, then hands it to the matching add chain; nothing is stored until the weekday
	 * dialog confirms.
	 */
	protected void showAddScheduleDialog() {

		ScheduleAddDialog dialog = new ScheduleAddDialog(this, new ScheduleAddListener() {

			@Override
			public void onScheduleSelected(int scheduleType, final String name) {

				GoogleAnalyticsHelper.sendEventWithDebug(NotificationTimeSettingActivity.this, "NotificationTimeSetting", "NewSchedule", name, 0L);
				TrackerLog.getInstance(NotificationTimeSettingActivity.this).logToService("Add schedule:" + name);
				switch (scheduleType) {
				case 2: {
					AlarmSchedule2 alarmSchedule = new AlarmSchedule2();
					alarmSchedule.setType(scheduleType);
					alarmSchedule.setName(name);
					// every day of the week
					alarmSchedule.setWeekdays(127);
					// Lunch starts the picker at 12 and Dinner at 18; the minute keeps the new
					// object's value.
					if ("Lunch".equals(name)) {
						alarmSchedule.setHour(12);
					} else if ("Dinner".equals(name)) {
						alarmSchedule.setHour(18);
					}
					editMealTime(alarmSchedule);
					break;
				}
				case 1: {
					final RangeSchedule rs1 = new RangeSchedule();
					rs1.setType(scheduleType);
					rs1.setName(name);
					// The wake-up range starts at 10:00 to 21:00; the weekday dialog later opens
					// with the mask the new object starts with.
					rs1.setStartHour(10);
					rs1.setEndHour(21);
					showWakeupTimePicker(rs1);
					break;
				}
				case 3: {
					final RangeSchedule rs = new RangeSchedule();
					rs.setType(scheduleType);
					rs.setName(name);
					// Noon sleep starts as 13:00 to 14:00 on all seven days.
					if ("NoonSleep".equals(name)) {
						rs.setStartHour(13);
						rs.setEndHour(14);
						rs.setWeekdays(127);
						showNoonSleepStartPicker(rs);
						return;
					} else {
						// Do not disturb takes the current hour and the next one; Calendar.add
						// wraps, so at 23:xx this gives 23 to 0. showStartTimePicker then resets
						// both ends again from the current time.
						Calendar calendar = Calendar.getInstance();
						rs.setStartHour(calendar.get(Calendar.HOUR_OF_DAY));
						calendar.add(Calendar.HOUR_OF_DAY, 1);
						rs.setEndHour(calendar.get(Calendar.HOUR_OF_DAY));
						showStartTimePicker(rs);
						return;
					}
				}
				// Any other type, such as whole day off, needs no time and goes straight to the
				// weekday step.
				default:
					Schedule schedule = new Schedule();
					schedule.setType(scheduleType);
					schedule.setName(name);
					addScheduleWithWeekdays(schedule);
				}
			}
		});
		dialog.setTitle(R.string.select_schedules_title);
		showDialog(dialog);

	}

	/**
	 * First step of adding a wake-up and sleep range; confirming stores the wake-up time in the
	 * shared start fields and opens the sleep picker, while the negative button goes back to the
	 * type chooser.
	 */
	protected void showWakeupTimePicker(final RangeSchedule rs) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean clock24 = settings.getBoolean("clock24key", true);
		SimpleTimePickerDialog picker = new SimpleTimePickerDialog(this, new OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// The picked values go to the shared fields only; rs is changed later by
				// saveTimeInterval.
				startHour = hourOfDay;
				startMinute = minute;
				showSleepTimePicker(rs);
			}
		}, rs.getStartHour(), rs.getStartMinute(), clock24);
		picker.setTitle(getString(R.string.wake_up));
		picker.setPositiveText(R.string.next);
		picker.setNegativeText(R.string.back);
		picker.setClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showAddScheduleDialog();

			}
		});
		showDialog(picker);
	}

	

	/**
	 * Second step of adding a wake-up and sleep range; its back button reopens the wake-up picker
	 * for the same rs.
	 */
	protected void showSleepTimePicker(final RangeSchedule rs) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean clock24 = settings.getBoolean("clock24key", true);
		SimpleTimePickerDialog picker = new SimpleTimePickerDialog(this,
				new OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						endHour = hourOfDay;
						endMinute = minute;
						// For example, 07:00 to 22:00 is valid and saved at once, while 22:00 to
						// 06:00 is not and goes to the night confirmation.
						if (isValidInterval(startHour, startMinute, endHour,
								endMinute)) {
							
							GoogleAnalyticsHelper
									.sendEventWithDebug(
											NotificationTimeSettingActivity.this,
											"Time", "NotificationTime", "Day",
											0L);
							GoogleAnalyticsHelper
									.sendEventWithDebug(
											NotificationTimeSettingActivity.this,
											"Time",
											"NotificationTime",
											startHour
													+ ":"
													+ startMinute
													+ "-"
													+ endHour
													+ ":"
													+ endMinute, 0L);
							saveTimeInterval(rs);
						} else {
							showNightNotifyConfirm(rs);

						}
					}
				}, rs.getEndHour(), rs.getEndMinute(), clock24);
		picker.setTitle(R.string.sleep);
		picker.setPositiveText(R.string.next);
		picker.setNegativeText(R.string.back);
		picker
				.setClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showWakeupTimePicker(rs);
					}
				});
		showDialog(picker);
	}

	/**
	 * Copies the four shared time fields into rs, logs them, then asks for weekdays; rs is only
	 * added to the list if days are chosen there.
	 */
	private void saveTimeInterval(RangeSchedule rs) {
		rs.setStartHour(startHour);
		rs.setStartMinute(startMinute);
		rs.setEndHour(endHour);
		rs.setEndMinute(endMinute);
		TrackerLog.getInstance(this).logToService(
				String.format("Set interval time(" + rs.getName() + "): %02d:%02d~%02d:%02d", startHour, startMinute,
						endHour, endMinute));
		addScheduleWithWeekdays(rs);

	}

	/**
	 * Asks whether reminders through the night are wanted; OK sends the same analytics and saves,
	 * Cancel ends the add chain with nothing stored.
	 */
	private void showNightNotifyConfirm(final RangeSchedule rs) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.night_notify_tip);
		builder.setTitle(R.string.wakeup_sleep);
		builder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				GoogleAnalyticsHelper.sendEventWithDebug(NotificationTimeSettingActivity.this, "Time", "NotificationTime", "Night", 0L);
				GoogleAnalyticsHelper.sendEventWithDebug(NotificationTimeSettingActivity.this, "Time", "NotificationTime", startHour + ":" + startMinute + "-" + endHour + ":" + endMinute, 0L);
				saveTimeInterval(rs);

			}
		});
		builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		showDialog(builder.create());
	}

	/**
	 * Tells whether the end time comes strictly after the start time on the same day; an end of
	 * exactly 00:00 counts as end of day.
	 */
	private boolean isValidInterval(int startHour, int startMin, int endHour,
			int endMin) {

		Calendar cal = Calendar.getInstance(java.util.Locale.getDefault());

		// midnight as end time counts as the end of the day
		if (endHour == 0 && endMin == 0) {
			// So 08:00 to 00:00 compares as 08:00 to 23:59 and passes, while 08:00 to 00:01 fails.
			endHour = 23;
			endMin = 59;
		}
		// Both times are set on one calendar, so date, seconds and milliseconds match and only
		// hour and minute decide.
		cal.set(Calendar.HOUR_OF_DAY, startHour);
		cal.set(Calendar.MINUTE, startMin);
		Date startTime = cal.getTime();
		cal.set(Calendar.HOUR_OF_DAY, endHour);
		cal.set(Calendar.MINUTE, endMin);
		Date endTime = cal.getTime();
		// before is strict: equal start and end, such as 13:00 to 13:00, fail.
		return startTime.before(endTime);

	}

	private void showToast(String toastString) {
		Toast toast = Toast.makeText(this, toastString, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to NotificationSettingActivity instead of the default back action.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Starts the notification settings screen and finishes this one, so it is not left on the back
	 * stack.
	 */
	protected void goBack() {
		Intent i = new Intent(this, NotificationSettingActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			goBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lets the user change the weekdays of the schedule at a position; nothing happens on cancel
	 * or when the same mask is chosen again.
	 */
	private void selectWeekdays(final int position, final Schedule schedule) {

		WeekdayDialogListener listener = new WeekdayDialogListener() {

			@Override
			public void onCancelled() {

			}

			@Override
			public void onDaysChosen(int days) {
				if (days != schedule.getWeekdays()) {
					// Checking before and after the change flags a reschedule if either the old or
					// the new days include today.
					checkReschedule(schedule);
					schedule.setWeekdays(days);
					checkReschedule(schedule);
					scheduleList.update(position, schedule);
					refreshList();
				}
			}
		};
		WeekdayDialog dialog = new WeekdayDialog(NotificationTimeSettingActivity.this, schedule.getWeekdays(), listener);
		showDialog(dialog.create());

	}

	/**
	 * Last step of every add chain: the chosen days are stored, the schedule is enabled and
	 * appended, then saved and logged.
	 */
	protected void addScheduleWithWeekdays(final Schedule schedule) {

		WeekdayDialogListener listener = new WeekdayDialogListener() {

			@Override
			public void onCancelled() {

				// Back from the weekday step reopens the time step for this schedule's type,
				// keeping the same unsaved object.
				editSchedule(schedule);

			}

			@Override
			public void onDaysChosen(int days) {
				schedule.setWeekdays(days);
				// New schedules start enabled, so checkReschedule can flag them when their days
				// include today.
				schedule.setEnable(true);
				scheduleList.add(schedule);

				checkReschedule(schedule);
				refreshList();

				String str = formatWeekdays(NotificationTimeSettingActivity.this, schedule);
				TrackerLog.getInstance(NotificationTimeSettingActivity.this).logToService(
						"Set " + schedule.getName() + "weekdays:" + str);
			}
		};
		WeekdayDialog dialog = new WeekdayDialog(NotificationTimeSettingActivity.this, schedule.getWeekdays(), listener);

		dialog.setNegativeText(R.string.back);
		dialog.setPositiveText(R.string.btnOK);

		showDialog(dialog.create());

	}

	/**
	 * Reopens the add-flow time step for a schedule by type; used as the back action of the
	 * weekday step.
	 */
	protected void editSchedule(Schedule schedule) {
		switch (schedule.getType()) {
		// Whole day off has no time step, so back returns to the type chooser.
		case 4:
			showAddScheduleDialog();
			break;
		case 2:
			AlarmSchedule2 as = (AlarmSchedule2) schedule;
			editMealTime(as);
			break;
		case 3:
			if (schedule.getName().equals("NoonSleep")) {
				showNoonSleepStartPicker((RangeSchedule) schedule);
			} else {
				RangeSchedule rs = (RangeSchedule) schedule;
				showStartTimePicker(rs);
			}
			break;
		case 1:
			showWakeupTimePicker((RangeSchedule) schedule);
			break;
		}

	}

	/**
	 * First step of adding a noon sleep; back returns to the type chooser, confirming stores the
	 * start and opens the end picker.
	 */
	private void showNoonSleepStartPicker(final RangeSchedule rs) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean clock24 = settings.getBoolean("clock24key", true);
		SimpleTimePickerDialog picker = new SimpleTimePickerDialog(this, new OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				startHour = hourOfDay;
				startMinute = minute;
				showNoonSleepEndPicker(rs);
			}
		}, rs.getStartHour(), rs.getStartMinute(), clock24);
		picker.setTitle(getString(R.string.noon_sleep_start));
		picker.setPositiveText(R.string.next);
		picker.setNegativeText(R.string.back);
		picker.setClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showAddScheduleDialog();

			}
		});
		showDialog(picker);

	}

	/**
	 * Second step of adding a noon sleep; a window that is not valid shows an error toast and
	 * restarts at the start picker instead of asking about night reminders.
	 */
	private void showNoonSleepEndPicker(final RangeSchedule rs) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean clock24 = settings.getBoolean("clock24key", true);
		SimpleTimePickerDialog picker = new SimpleTimePickerDialog(this, new OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				endHour = hourOfDay;
				endMinute = minute;
				if (isValidInterval(startHour, startMinute, endHour, endMinute)) {
					saveTimeInterval(rs);
				} else {
					showToast(getString(R.string.noonsleep_time_error));
					showNoonSleepStartPicker(rs);
				}
			}
		}, rs.getEndHour(), rs.getEndMinute(), clock24);
		picker.setTitle(getString(R.string.noon_sleep_end));
		picker.setPositiveText(R.string.next);
		picker.setNegativeText(R.string.back);
		picker.setClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showNoonSleepStartPicker(rs);

			}
		});
		showDialog(picker);
	}

	/**
	 * First step of adding a do not disturb window; it first resets rs to now and one hour later,
	 * so the picker opens at the current time, e.g. at 15:20 it shows 15:20 and the end picker
	 * 16:20.
	 */
	private void showStartTimePicker(final RangeSchedule rs) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean clock24 = settings.getBoolean("clock24key", true);
		Calendar calendar = Calendar.getInstance();
		rs.setStartHour(calendar.get(Calendar.HOUR_OF_DAY));
		rs.setStartMinute(calendar.get(Calendar.MINUTE));
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		rs.setEndHour(calendar.get(Calendar.HOUR_OF_DAY));
		rs.setEndMinute(calendar.get(Calendar.MINUTE));

		SimpleTimePickerDialog picker = new SimpleTimePickerDialog(this, new OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				startHour = hourOfDay;
				startMinute = minute;
				showEndTimePicker(rs);
			}
		}, rs.getStartHour(), rs.getStartMinute(), clock24);
		picker.setTitle(getString(R.string.start_time));
		picker.setPositiveText(R.string.next);
		picker.setNegativeText(R.string.back);
		picker.setClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showAddScheduleDialog();

			}
		});
		showDialog(picker);
	}

	/**
	 * Second step of adding a do not disturb window; the picked end goes to saveTimeInterval
	 * without an isValidInterval check.
	 */
	private void showEndTimePicker(final RangeSchedule rs) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean clock24 = settings.getBoolean("clock24key", true);
		SimpleTimePickerDialog picker = new SimpleTimePickerDialog(this, new OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				endHour = hourOfDay;
				endMinute = minute;
				saveTimeInterval(rs);
			}
		}, rs.getEndHour(), rs.getEndMinute(), clock24);
		picker.setTitle(getString(R.string.end_time));
		picker.setPositiveText(R.string.next);
		// Back reopens the start picker, which resets rs to the current time again.
		picker.setNegativeText(R.string.back).setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showStartTimePicker(rs);

			}
		});
		showDialog(picker);
	}

	/**
	 * Time step of adding a meal reminder; the picked time is written into the schedule and the
	 * weekday step follows, while back returns to the type chooser.
	 */
	protected void editMealTime(final AlarmSchedule2 schedule) {

		TimePickerDialog.OnTimeSetListener onTimeSetListener = new OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				GoogleAnalyticsHelper.sendEventWithDebug(NotificationTimeSettingActivity.this, "Time", schedule.getName(), hourOfDay + ":" + minute, 0L);
				TrackerLog.getInstance(NotificationTimeSettingActivity.this).logToService(String.format("Set meal time:%02d:%02d", hourOfDay, minute));
				schedule.setHour(hourOfDay);
				schedule.setMinute(minute);
				addScheduleWithWeekdays(schedule);
			}
		};

		// Names other than Lunch and Dinner leave the title null.
		String msg = null;
		if ("Lunch".equals(schedule.getName())) {
			msg = getString(R.string.lunch_time);
		} else if ("Dinner".equals(schedule.getName())) {
			msg = getString(R.string.dinner_time);
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean clock24 = settings.getBoolean("clock24key", true);
		SimpleTimePickerDialog dialog = new SimpleTimePickerDialog(this, onTimeSetListener, schedule.getHour(), schedule.getMinute(), clock24);
		dialog.setTitle(msg);
		dialog.setPositiveText(R.string.next).setNegativeText(R.string.back);
		dialog.setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showAddScheduleDialog();
			}
		});
		showDialog(dialog);
	}

	/**
	 * Order matters: redraw from the edited list, persist it, then broadcast only if a check along
	 * the way set the flag.
	 */
	protected void refreshList() {
		((ScheduleAdapter) listView.getAdapter()).notifyDataSetChanged();
		Preferences.getInstance(this).setTimeSchedules(scheduleList);
		rescheduleIfNeeded();
	}

	/**
	 * Turns on time mode and flags a reschedule when the schedule is enabled and its weekday mask
	 * shares a bit with the value WeekdayUtils gives for the stored current date.
	 */
	private void checkReschedule(final Schedule schedule) {
		if (!Preferences.getInstance(this).isTimeMode()) {
			Preferences.getInstance(this).setTimeMode(true);
		}
		String currentDate = Preferences.getInstance(this).getCurrentDate();
		int weekdaysSchedule = schedule.getWeekdays();
		int today = WeekdayUtils.getWeekdayOfDate(currentDate);
		// The AND is nonzero only when the schedule's days include that weekday; a disabled
		// schedule never sets the flag.
		if ((weekdaysSchedule & today) != 0) {
			if (schedule.isEnable()) {
				rescheduleNeeded = true;
				TrackerLog.getInstance(this).logToService("Should reschedule timers.");
			}
		}
	}

	/**
	 * The flag is cleared before broadcasting, so one refresh sends at most one broadcast;
	 * SystemBootReceiver is expected to rebuild the timers.
	 */
	private void rescheduleIfNeeded() {
		if (rescheduleNeeded) {
			rescheduleNeeded = false;
			Intent i = new Intent(this, SystemBootReceiver.class);
			sendBroadcast(i);
		}
	}

	/**
	 * Valid only for schedule rows, 0 to size minus 1; the add row position would be out of range.
	 */
	private Schedule getSchedule(int position) {
		return (Schedule) scheduleList.getSchedules().get(position);
	}

	/**
	 * Opens the row menu for a schedule, or for an every-day wake-up range in the first row goes
	 * straight to its pickers.
	 */
	private void showItemMenu(final int position, View view) {

		if (position == 0) {
			try {
				// an every-day wake up and sleep schedule goes straight to the time pickers
				if (getSchedule(position).getType() == 1 && getSchedule(position).getWeekdays() == 127) {
					GoogleAnalyticsHelper.sendEventWithDebug(NotificationTimeSettingActivity.this, "NotificationTime", "Edit", "WakeupAndSleep", 0L);
					pickWakeupTime(position, (RangeSchedule) getSchedule(position));
					return;
				}
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
				showFallbackMenu(position, view);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		try {

			PopupMenu popupMenu = new PopupMenu(this, view);
			popupMenu.inflate(R.menu.time_schedule_menu);
			Schedule schedule = getSchedule(position);
			// The first row cannot have its days changed or be deleted.
			if (position == 0) {
				popupMenu.getMenu().removeItem(R.id.menu_select_weekday);
				popupMenu.getMenu().removeItem(R.id.menu_delete);
			}
			// Whole day off has no time, so the edit item is dropped.
			if (schedule.getType() == 4) {
				popupMenu.getMenu().removeItem(R.id.menu_edit);
			}
			popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					handleMenuAction(position, item.getItemId());
					// Returning false leaves the click unconsumed; the action has already been
					// handled.
					return false;
				}
			});
			popupMenu.show();
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
			showFallbackMenu(position, view);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the same choices as the PopupMenu by adding items instead of removing them: edit
	 * unless the type is whole day off, days and delete unless it is the first row.
	 */
	private void showFallbackMenu(final int position, View v) {
		CustomPopupMenu popupMenu = new CustomPopupMenu(this);
		if (getSchedule(position).getType() != 4) {
			popupMenu.addItem(R.id.menu_edit, R.string.edit_value);
		} 
		if (position != 0) {
			popupMenu.addItem(R.id.menu_select_weekday, R.string.select_weekdays);
			popupMenu.addItem(R.id.menu_delete, R.string.delete);
		}
		popupMenu.setListener(new ListPopupMenuListener() {

			@Override
			public void onItemClick(MenuItemHelper item) {
				handleMenuAction(position, item.getItemId());
			}
		});
		try {
			popupMenu.show(v);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Edits the meal time of an existing row; the picker starts at the stored time and confirming
	 * updates the row in place, with no weekday step.
	 */
	protected void editMealTimeAt(final int position) {
		final AlarmSchedule2 alarmSchedule = (AlarmSchedule2) getSchedule(position);

		TimePickerDialog.OnTimeSetListener onTimeSetListener = new OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// The schedule is looked up again when the time is set, so the callback works on
				// the object in the list at that time.
				AlarmSchedule2 schedule = (AlarmSchedule2) getSchedule(position);
				GoogleAnalyticsHelper.sendEventWithDebug(NotificationTimeSettingActivity.this, "Time", schedule.getName(), hourOfDay + ":" + minute, 0L);
				TrackerLog.getInstance(NotificationTimeSettingActivity.this).logToService(String.format("Change meal time from %02d:%02d to %02d:%02d",
						schedule.getHour(), schedule.getMinute(), hourOfDay, minute));
				schedule.setHour(hourOfDay);
				schedule.setMinute(minute);
				// Editing a time also switches the schedule on.
				schedule.setEnable(true);
				scheduleList.update(position, schedule);
				checkReschedule(schedule);
				refreshList();
			}
		};

		String msg = null;
		if ("Lunch".equals(alarmSchedule.getName())) {
			msg = getString(R.string.lunch_time);
		} else if ("Dinner".equals(alarmSchedule.getName())) {
			msg = getString(R.string.dinner_time);
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean clock24 = settings.getBoolean("clock24key", true);
		SimpleTimePickerDialog dialog = new SimpleTimePickerDialog(this, onTimeSetListener, alarmSchedule.getHour(), alarmSchedule.getMinute(), clock24);
		dialog.setTitle(msg);
		showDialog(dialog);

	}

	/**
	 * Writes the shared start and end times into the wake-up range at a position, enables it and
	 * saves; the log is built first so it records the old times.
	 */
	private void updateWakeupAndSleep(int position, RangeSchedule schedule) {
		TrackerLog.getInstance(this).logToService(
				String.format("Change wake up and sleep time from %02d:%02d~%02d:%02d to %02d:%02d~%02d:%02d",
						schedule.getStartHour(), schedule.getStartMinute(), schedule.getEndHour(), schedule.getEndMinute(), startHour, startMinute, endHour,
						endMinute) + "\nweekdays:" + formatWeekdays(this, schedule));
		schedule.setStartHour(startHour);
		schedule.setStartMinute(startMinute);
		schedule.setEndHour(endHour);
		schedule.setEndMinute(endMinute);
		schedule.setEnable(true);
		scheduleList.update(position, schedule);
		checkReschedule(schedule);
		refreshList();
		// For the first row the times are also copied to default preferences, hours as strings and
		// minutes as ints.
		if (position == 0) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			Editor editor = settings.edit();
			editor.putString("ListPreferenceStartTime", "" + startHour);
			editor.putInt("StartTimeMinute", startMinute);
			editor.putString("ListPreferenceEndTime", "" + endHour);
			editor.putInt("EndTimeMinute", endMinute);
			// commit writes synchronously, so the values are on disk when this returns.
			editor.commit();
		}
	}

	/**
	 * Like updateWakeupAndSleep for noon sleep and do not disturb, without copying to default
	 * preferences.
	 */
	private void updateInterval(int position, RangeSchedule schedule) {
		TrackerLog.getInstance(this).logToService(
				String.format("Change %s time from %02d:%02d~%02d:%02d to %02d:%02d~%02d:%02d", schedule.getName(), schedule.getStartHour(),
						schedule.getStartMinute(), schedule.getEndHour(), schedule.getEndMinute(), startHour, startMinute, endHour, endMinute)
						+ "\nweekdays:" + formatWeekdays(this, schedule));

		schedule.setStartHour(startHour);
		schedule.setStartMinute(startMinute);
		schedule.setEndHour(endHour);
		schedule.setEndMinute(endMinute);
		schedule.setEnable(true);

		scheduleList.update(position, schedule);
		checkReschedule(schedule);
		refreshList();
	}

	/**
	 * Edit-flow counterpart of showNightNotifyConfirm: OK updates the row in place, Cancel leaves
	 * it unchanged.
	 */
	private void showNightNotifyConfirmAt(final int position, final RangeSchedule schedule) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.wakeup_sleep));
		builder.setMessage(getString(R.string.night_notify_tip));
		builder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				GoogleAnalyticsHelper.sendEventWithDebug(NotificationTimeSettingActivity.this, "Time", "NotificationTime", "Night", 0L);
				GoogleAnalyticsHelper.sendEventWithDebug(NotificationTimeSettingActivity.this, "Time", "NotificationTime", startHour + ":" + startMinute + "-" + endHour + ":" + endMinute, 0L);
				updateWakeupAndSleep(position, schedule);

			}
		});
		builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		showDialog(builder.create());
	}

	/**
	 * First step of editing a wake-up range; unlike the add flow there is no back button, and the
	 * picker starts at the stored times.
	 */
	protected void pickWakeupTime(final int position, final RangeSchedule schedule) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean clock24 = settings.getBoolean("clock24key", true);
		SimpleTimePickerDialog picker = new SimpleTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				startHour = hourOfDay;
				startMinute = minute;
				pickSleepTime(position, schedule);
			}
		}, schedule.getStartHour(), schedule.getStartMinute(), clock24);
		picker.setTitle(getString(R.string.wake_up));
		showDialog(picker);
	}

	/**
	 * Second step of editing a wake-up range; a valid window is saved at once, otherwise the night
	 * confirmation decides.
	 */
	protected void pickSleepTime(final int position, final RangeSchedule schedule) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean clock24 = settings.getBoolean("clock24key", true);
		SimpleTimePickerDialog picker = new SimpleTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				endHour = hourOfDay;
				endMinute = minute;
				if (isValidInterval(startHour, startMinute, endHour, endMinute)) {
					GoogleAnalyticsHelper.sendEventWithDebug(NotificationTimeSettingActivity.this, "Time", "NotificationTime", "Day", 0L);
					GoogleAnalyticsHelper.sendEventWithDebug(NotificationTimeSettingActivity.this, "Time", "NotificationTime",
							startHour + ":" + startMinute + "-" + endHour + ":" + endMinute, 0L);
					updateWakeupAndSleep(position, schedule);
					return;
				} else {
					showNightNotifyConfirmAt(position, schedule);
				}
			}
		}, schedule.getEndHour(), schedule.getEndMinute(), clock24);
		picker.setTitle(getString(R.string.sleep));
		showDialog(picker);
	}

	/**
	 * First step of editing a noon sleep at a position, starting from its stored times.
	 */
	private void pickNoonSleepStart(final int position, final RangeSchedule schedule) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean clock24 = settings.getBoolean("clock24key", true);
		SimpleTimePickerDialog picker = new SimpleTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				startHour = hourOfDay;
				startMinute = minute;
				pickNoonSleepEnd(position, schedule);
			}
		}, schedule.getStartHour(), schedule.getStartMinute(), clock24);
		picker.setTitle(getString(R.string.noon_sleep_start));
		showDialog(picker);
	}

	/**
	 * An invalid noon sleep window shows the error and reopens the start picker for the same row.
	 */
	private void pickNoonSleepEnd(final int position, final RangeSchedule schedule) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean clock24 = settings.getBoolean("clock24key", true);
		SimpleTimePickerDialog picker = new SimpleTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				endHour = hourOfDay;
				endMinute = minute;
				if (isValidInterval(startHour, startMinute, endHour, endMinute)) {
					updateInterval(position, schedule);
				} else {
					showToast(getString(R.string.noonsleep_time_error));
					pickNoonSleepStart(position, schedule);
				}
			}
		}, schedule.getEndHour(), schedule.getEndMinute(), clock24);
		picker.setTitle(getString(R.string.noon_sleep_end));
		showDialog(picker);
	}

	/**
	 * Unlike showStartTimePicker, the edit flow keeps the stored times as the starting values.
	 */
	private void pickStartTime(final int position, final RangeSchedule schedule) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean clock24 = settings.getBoolean("clock24key", true);
		SimpleTimePickerDialog picker = new SimpleTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				startHour = hourOfDay;
				startMinute = minute;
				pickEndTime(position, schedule);
			}
		}, schedule.getStartHour(), schedule.getStartMinute(), clock24);
		picker.setTitle(getString(R.string.start_time));
		showDialog(picker);
	}

	/**
	 * Saves the do not disturb window as picked, with no interval check.
	 */
	private void pickEndTime(final int position, final RangeSchedule schedule) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean clock24 = settings.getBoolean("clock24key", true);
		SimpleTimePickerDialog picker = new SimpleTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				endHour = hourOfDay;
				endMinute = minute;
				updateInterval(position, schedule);

			}
		}, schedule.getEndHour(), schedule.getEndMinute(), clock24);
		picker.setTitle(getString(R.string.end_time));
		showDialog(picker);
	}

	/**
	 * Applies the switch state to a row and logs it; the checkReschedule call must see the
	 * schedule as enabled.
	 */
	protected void setScheduleEnabled(final int position, boolean checkflag) {
		Schedule s = getSchedule(position);
		StringBuilder sb = new StringBuilder();
		if (checkflag) {
			sb.append("Enable ").append(buildScheduleDescription(s));
		} else {
			sb.append("Disable ").append(buildScheduleDescription(s));
		}
		TrackerLog.getInstance(this).logToService(sb.toString());
		// Enabled for the check only, so switching a today schedule off also flags a reschedule;
		// the real state is set next.
		s.setEnable(true);
		checkReschedule(s);
		s.setEnable(checkflag);
		scheduleList.update(position, s);
		refreshList();
	}

	/**
	 * Builds a log text of name, times and days, e.g. "Lunch 12:30 weekdays:" then the day names;
	 * types that are not ranges or alarms get only name and days.
	 */
	private StringBuilder buildScheduleDescription(Schedule s) {
		StringBuilder sb = new StringBuilder();
		sb.append(s.getName()).append(" ");
		if (s instanceof RangeSchedule) {
			RangeSchedule rs = (RangeSchedule) s;
			sb.append(String.format("%02d:%02d~%02d:%02d", rs.getStartHour(), rs.getStartMinute(), rs.getEndHour(), rs.getEndMinute()));
		} else if (s instanceof AlarmSchedule2) {
			AlarmSchedule2 rs = (AlarmSchedule2) s;
			sb.append(String.format("%02d:%02d", rs.getHour(), rs.getMinute()));
		}
		sb.append(" weekdays:").append(formatWeekdays(this, s));
		return sb;
	}

	/**
	 * Runs a row menu choice; edit dispatches by schedule type to the matching edit chain, sending
	 * one analytics event first.
	 */
	private void handleMenuAction(int position, int menuId) {
		switch (menuId) {
		case R.id.menu_edit:
			switch (getSchedule(position).getType()) {
			// Whole day off has nothing to edit.
			case 4:
				break;
			case 2:
				GoogleAnalyticsHelper.sendEventWithDebug(NotificationTimeSettingActivity.this, "NotificationTime", "Edit", "Meal", 0L);
				editMealTimeAt(position);
				break;
			case 3: {
				if ("NoonSleep".equals(getSchedule(position).getName())) {
					GoogleAnalyticsHelper.sendEventWithDebug(NotificationTimeSettingActivity.this, "NotificationTime", "Edit", "NoonSleep", 0L);
					pickNoonSleepStart(position, (RangeSchedule) getSchedule(position));
				} else {
					GoogleAnalyticsHelper.sendEventWithDebug(NotificationTimeSettingActivity.this, "NotificationTime", "Edit", "doNotDisturb", 0L);
					pickStartTime(position, (RangeSchedule) getSchedule(position));
				}
				break;
			}
			case 1:
				GoogleAnalyticsHelper.sendEventWithDebug(NotificationTimeSettingActivity.this, "NotificationTime", "Edit", "WakeupAndSleep", 0L);
				pickWakeupTime(position, (RangeSchedule) getSchedule(position));
				break;
			}
			break;
		case R.id.menu_select_weekday:
			// Reads the same list entry getSchedule would return.
			selectWeekdays(position, (Schedule) scheduleList.getSchedules().get(position));
			break;
		case R.id.menu_delete:
			removeSchedule(position);
			break;
		}
	}

	private void handleBackPressed() {
		// Leaving time mode asks first; confirming turns time mode off, otherwise the simple
		// setting screen opens straight away.
		if ( Preferences.getInstance(this).isTimeMode() ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.back_simple);
			builder.setMessage(R.string.back_simple_tip);
			builder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Preferences.getInstance(NotificationTimeSettingActivity.this).setTimeMode(false);
					goToSimpleSetting();
				}
			});
			builder.setNegativeButton(R.string.btnCancel, null);
			showDialog(builder.create());
		} else {
			goToSimpleSetting();
		}
	}
	
	/**
	 * Starts the simple setting screen and finishes this one.
	 */
	private void goToSimpleSetting() {
		TrackerLog.getInstance(NotificationTimeSettingActivity.this).logToService("Back to simple setting");
		Intent i = new Intent(NotificationTimeSettingActivity.this, SimpleTimeSettingActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Turns the seven-bit weekday mask into a comma list of short day names for the current
	 * locale, e.g. mask 5 (bits 0 and 2) gives "Sun, Tue" in English.
	 */
	private String formatWeekdays(Context context, Schedule schedule) {
		DateFormatSymbols symbols = new DateFormatSymbols(context.getResources().getConfiguration().locale);
		String[] weekdays = symbols.getShortWeekdays();
		StringBuilder builder = new StringBuilder();
		// one bit per day of the week
		for (int i = 0; i < 7; i++) {
			if (((schedule.getWeekdays() >> i) & 1) == 1) {
				// getShortWeekdays is indexed by Calendar day constants starting at 1 for Sunday,
				// so bit i maps to index i plus one.
				builder.append(weekdays[i + 1]);
				builder.append(", ");
			}
		}
		if (builder.length() > 0) {
			// Drops the last ", "; an empty mask yields an empty string.
			builder.delete(builder.length() - 2, builder.length());
		}
		return builder.toString();
	}
}
