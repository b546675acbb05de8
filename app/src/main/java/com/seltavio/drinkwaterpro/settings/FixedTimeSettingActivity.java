/*
 * Lists the fixed-time reminders and lets the user add, edit, enable, disable and delete them,
 * saving every change. onCreate loads the stored schedules from Preferences, reorders them, and
 * binds them to a ListView through ScheduleAdapter, which appends an add row. Every change is made
 * on the shared scheduleStore and then passes through refreshList. refreshList redraws the list,
 * writes the store back to Preferences, and sends the boot broadcast when updateTodayFlag has
 * marked a change that touches today. Adding a reminder runs through two dialogs: the time picker
 * fills newSchedule, the weekday dialog commits it, and cancelling the weekday dialog reopens the
 * time picker.
 */
package com.seltavio.drinkwaterpro.settings;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.FontCache;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.BaseActivity;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.dialog.SimpleTimePickerDialog;
import com.seltavio.drinkwaterpro.dialog.WeekdayDialog;
import com.seltavio.drinkwaterpro.model.AlarmSchedule;
import com.seltavio.drinkwaterpro.model.ReminderSchedules;
import com.seltavio.drinkwaterpro.model.Schedule;
import com.seltavio.drinkwaterpro.model.WeekdayUtils;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.widget.CustomPopupMenu;
import com.seltavio.widget.MenuItemHelper;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class FixedTimeSettingActivity extends BaseActivity {

	private ListView listView;
	/**
	 * Holds the schedule being built by the add flow. addSchedule creates it, the time picker sets
	 * its time, and the weekday dialog adds it to the store.
	 */
	private AlarmSchedule newSchedule;

	/**
	 * ScheduleAdapter holds this same object, so changes made here show up after
	 * notifyDataSetChanged.
	 */
	private ReminderSchedules scheduleStore;
	/**
	 * Only ever set to true, in updateTodayFlag; refreshNotifications reads it to decide whether
	 * to reschedule.
	 */
	private boolean hasTodaySchedule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_times);

		// When the inherited contentFailed flag is set, setup stops after the layout, so listView
		// and scheduleStore remain null.
		if (contentFailed) {
			return;
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(getString(R.string.manual_reminder));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Preferences p = Preferences.getInstance(this);
		scheduleStore = p.getFixedTimeSchedules();
		// The store is reordered before the adapter is created, so the row positions that handlers
		// pass as indexes follow this order.
		scheduleStore.reOrder();
		listView = (ListView) findViewById(R.id.notification_times_list);
		ScheduleAdapter adapter = new ScheduleAdapter(scheduleStore);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (contentFailed) {

		} else {

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (contentFailed) {
			return;
		}
		GoogleAnalyticsHelper.sendScreenViewWithDebug(this, "FixedTimeSettingActivity");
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

	protected void returnToSettings() {
		// Up and Back both lead to the notification settings screen, and this activity is
		// finished.
		Intent intent = new Intent(this, NotificationSettingActivity.class);
		startActivity(intent);
		this.finish();
	}

	protected void deleteSchedule(int index) {
		// The schedule is read before removal so the log and the today check can still use its
		// time and weekdays.
		AlarmSchedule deleteSchedule = getSchedule(index);
		TrackerLog.getInstance(this).logToService(
				String.format("delete fixed time schedule %02d:%02d", deleteSchedule.getHour(), deleteSchedule.getMinute()));
		// Removing a schedule that runs today still changes today's notifications, so it is
		// checked before delete.
		updateTodayFlag(deleteSchedule);
		scheduleStore.delete(index);
		refreshList();
	}

	private void addSchedule() {
		TrackerLog.getInstance(this).logToService("Add new fixed time schedule");

		Calendar calendar = Calendar.getInstance();
		// A new schedule starts at the current hour and minute, so the picker opens at the present
		// time.
		newSchedule = new AlarmSchedule(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		// all seven weekdays
		newSchedule.setWeekdays(0x7f);
		showTimePicker();
	}

	protected void setScheduleEnabled(int index, boolean enabled) {
		// The schedule comes from the row's switch position. It is changed in place, written back
		// at the same index, and then saved by refreshList.
		AlarmSchedule schedule = getSchedule(index);
		schedule.setEnable(enabled);
		updateTodayFlag(schedule);
		scheduleStore.update(index, schedule);
		refreshList();
		TrackerLog.getInstance(this).logToService(
				String.format("%s fixed time schedule %02d:%02d", enabled ? "Enable" : "Disable"
					, schedule.getHour(), schedule.getMinute()));
	}

	protected void showTimePicker() {
		// If the clock24key preference is missing, it is treated as true, so the picker uses
		// 24-hour mode.
		boolean is24Hour = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("clock24key", true);
		SimpleTimePickerDialog timePicker = new SimpleTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay,
					int minute) {
				TrackerLog.getInstance(FixedTimeSettingActivity.this)
					.logToService(String.format("Set new schedule time %02d:%02d", hourOfDay, minute));
				newSchedule.setHour(hourOfDay);
				newSchedule.setMinute(minute);
				// Nothing is stored yet; the schedule reaches the store only after weekdays are
				// confirmed in the next dialog.
				showNewScheduleWeekdays(newSchedule);
			}
		}, newSchedule.getHour(), newSchedule.getMinute(), is24Hour);
		timePicker.setTitle(getString(R.string.time));
		showDialog(timePicker);
	}

	protected void showNewScheduleWeekdays(final AlarmSchedule schedule) {
		// Confirming enables the schedule and appends it to the store. Cancelling goes back to the
		// time picker, which reopens at newSchedule's chosen time.
		WeekdayDialog weekdayDialog = new WeekdayDialog(this, schedule.getWeekdays(), new WeekdayDialog.WeekdayDialogListener() {

			@Override
			public void onDaysChosen(int chosenDays) {
				schedule.setWeekdays(chosenDays);
				schedule.setEnable(true);
				scheduleStore.add(schedule);
				updateTodayFlag(schedule);
				refreshList();
				TrackerLog.getInstance(FixedTimeSettingActivity.this)
					.logToService("Set new schedule weekdays:" + formatWeekdays(FixedTimeSettingActivity.this, schedule));
			}

			@Override
			public void onCancelled() {
				showTimePicker();
			}
		});

		weekdayDialog.setNegativeText(R.string.back);
		weekdayDialog.setPositiveText(R.string.btnOK);

		showDialog(weekdayDialog.create());
	}

	private void showItemMenu(final int index, View anchor) {
		try {
			// The support PopupMenu is tried first. A NoClassDefFoundError falls back to
			// CustomPopupMenu with the same three actions, while any other exception is only
			// printed and no menu appears.
			PopupMenu popupMenu = new PopupMenu(this, anchor);
			popupMenu.inflate(R.menu.time_schedule_menu);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					onMenuAction(index, item.getItemId());
					return false;
				}
			});
			popupMenu.show();
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
			showFallbackMenu(index, anchor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showFallbackMenu(final int index, View anchor) {
		CustomPopupMenu customPopupMenu = new CustomPopupMenu(this);
		customPopupMenu.addItem(R.id.menu_edit, R.string.edit_value);
		customPopupMenu.addItem(R.id.menu_select_weekday, R.string.select_weekdays);
		customPopupMenu.addItem(R.id.menu_delete, R.string.delete);

		customPopupMenu.setOnMenuItemClickListener(new CustomPopupMenu.ListPopupMenuListener() {
			@Override
			public void onMenuItemClick(MenuItemHelper menuItem) {
				int id = menuItem.getId();
				onMenuAction(index, id);
			}
		});
		try {
			customPopupMenu.show(anchor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onMenuAction(int index, int menuID) {
		// Both menus send their clicks here, so their item ids must match these cases; any other
		// id does nothing.
		switch (menuID) {
			case R.id.menu_edit:
				GoogleAnalyticsHelper.sendEventWithDebug(this, "FixedNotificationTime", "Edit", "Time", 0L);
				editTime(index);
				break;

			case R.id.menu_select_weekday:
				GoogleAnalyticsHelper.sendEventWithDebug(this, "FixedNotificationTime", "Edit", "Weekday", 0L);
				// Only the weekday action reads the schedule here, because editTime and
				// deleteSchedule look up their schedule by index themselves.
				AlarmSchedule alarmSchedule = (AlarmSchedule) scheduleStore.getSchedules().get(index);
				editWeekdays(index, alarmSchedule);
				break;

			case R.id.menu_delete:
				GoogleAnalyticsHelper.sendEventWithDebug(this, "FixedNotificationTime", "Edit", "Delete", 0L);
				deleteSchedule(index);
				break;
		}
	}

	private void editWeekdays(final int index, final AlarmSchedule schedule) {
		// The listener captures this schedule object, changes its weekdays in place, and writes it
		// back at index. Cancelling does nothing.
		WeekdayDialog weekdayDialog = new WeekdayDialog(this, schedule.getWeekdays(), new WeekdayDialog.WeekdayDialogListener() {

			@Override
			public void onDaysChosen(int chosenDays) {
				Context context = FixedTimeSettingActivity.this;
				String oldWeekdayText = formatWeekdays(context, schedule);

				// check both the old and the new weekdays against today
				updateTodayFlag(schedule);

				// The days change between the two updateTodayFlag calls, so a schedule moved
				// either off today or onto today marks rescheduling. Example: if today is Monday
				// and a Monday-only reminder moves to Tuesday, the first call sets the flag.
				schedule.setWeekdays(chosenDays);
				scheduleStore.update(index, schedule);

				updateTodayFlag(schedule);

				refreshList();
				String newWeekdayText = formatWeekdays(context, schedule);
				TrackerLog.getInstance(context).logToService(String.format("change weekdays of " +
								"fixed time schedule %02d:%02d from %s to %s"
						, schedule.getHour(), schedule.getMinute(), oldWeekdayText, newWeekdayText));
			}

			@Override
			public void onCancelled() {
			}
		});
		showDialog(weekdayDialog.create());

		// This log line is written as soon as the dialog opens, before the user picks anything.
		TrackerLog.getInstance(this).logToService(String.format("Edit weekdays of " +
						"fixed time schedule %02d:%02d"
				, schedule.getHour(), schedule.getMinute()));
	}

	private void editTime(final int index) {
		// The picker opens at the stored time. onTimeSet then changes hour and minute in place,
		// stores the schedule at index, and refreshes.
		final AlarmSchedule schedule = getSchedule(index);

		boolean is24Hour = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("clock24key", true);
		SimpleTimePickerDialog timePicker = new SimpleTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay,
								  int minute) {
				// The log is written before the setters run, so it records the old time next to
				// the new one.
				TrackerLog.getInstance(FixedTimeSettingActivity.this)
					.logToService(String.format("change fixed time schedule %02d:%02d to %02d:%02d", schedule.getHour(),
						schedule.getMinute(), hourOfDay, minute));
				schedule.setHour(hourOfDay);
				schedule.setMinute(minute);

				scheduleStore.update(index, schedule);

				updateTodayFlag(schedule);
				refreshList();
			}
		}, schedule.getHour(), schedule.getMinute(), is24Hour);
		timePicker.setTitle(getString(R.string.end));
		showDialog(timePicker);

		TrackerLog.getInstance(this).logToService(
				String.format("Edit fixed time schedule %02d:%02d",
						schedule.getHour(), schedule.getMinute()));
	}

	private AlarmSchedule getSchedule(int index) {
		// The cast requires every entry in the store to be an AlarmSchedule; an index outside the
		// list throws from the list lookup.
		AlarmSchedule schedule = (AlarmSchedule) scheduleStore.getSchedules().get(index);
		return schedule;
	}

	protected void refreshList() {
		((ScheduleAdapter) listView.getAdapter()).notifyDataSetChanged();
		Preferences p = Preferences.getInstance(this);
		p.setFixedTimeSchedules(scheduleStore);
		refreshNotifications();
	}

	private void updateTodayFlag(Schedule schedule) {
		// Tests the schedule's weekday mask against the value for the stored current date.
		// Example: if today's value is 0x04 and the mask is 0x7f, then 0x7f & 0x04 is nonzero and
		// the flag is set. An empty mask never sets it.
		String curDate = Preferences.getInstance(this).getCurrentDate();
		int todayWeekday = WeekdayUtils.getWeekdayOfDate(curDate);
		int weekdays = schedule.getWeekdays();
		if ((weekdays & todayWeekday) != 0) {
			hasTodaySchedule = true;
		}
	}

	private void refreshNotifications() {
		if (hasTodaySchedule) {
			// The boot broadcast is sent only when some change since this activity was created
			// involved a schedule that runs today.
			NotificationScheduler.sendBootBroadcast(this);
		}
	}


	/**
	 * Positions 0 to size-1 are schedules and position size is the add row. Each kind has its own
	 * view type, so recycled views of the two layouts are kept apart.
	 */
	private class ScheduleAdapter extends BaseAdapter {
		ReminderSchedules schedules;

		public ScheduleAdapter(ReminderSchedules schedules) {
			this.schedules = schedules;
		}

		// one extra row at the end for the "add" item
		@Override
		public int getCount() {
			return schedules.getSchedules().size() + 1;
		}

		@Override
		public Object getItem(int arg0) {
			// Returns null because rows read their schedule straight from the store by position
			// instead.
			return null;
		}

		@Override
		public int getItemViewType(int position) {
			// Example: with three schedules, positions 0 to 2 are type 0 and position 3 is type 1.
			return position == schedules.getSchedules().size() ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Context context = FixedTimeSettingActivity.this;
			int type = getItemViewType(position);
			if (type == 1) {
				// add item
				AddItemHolder holder = null;;
				// The tag check stops a recycled view of the other layout from being reused here.
				if (convertView == null || !(convertView.getTag() instanceof AddItemHolder)) {
					convertView = LayoutInflater.from(context).inflate(R.layout.fixed_time_add_item, null);
					LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.add_layout);
					holder = new AddItemHolder();
					holder.layout = layout;
					convertView.setTag(holder);

				} else {
					holder = (AddItemHolder) convertView.getTag();
				}

				holder.layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addSchedule();
					}
				});
			} else {
				// item
				ItemHolder holder = null;
				if (convertView == null || !(convertView.getTag() instanceof ItemHolder)) {
					convertView = LayoutInflater.from(context).inflate(R.layout.fixed_time_item, null);
					Typeface font = FontCache.getInstance().getTypeface(context, "sans-serif-light");
					TextView title = (TextView) convertView.findViewById(R.id.rule_title);
					title.setTypeface(font);

					font = FontCache.getInstance().getTypeface(context, "Roboto-Bold.ttf");
					TextView summary = (TextView) convertView.findViewById(R.id.rule_weekdays);
					summary.setTypeface(font);

					SwitchCompat enabledSwitch = (SwitchCompat) convertView.findViewById(R.id.rule_switch);
					ImageView menuImage = (ImageView) convertView.findViewById(R.id.rule_editor);

					holder = new ItemHolder();
					holder.titleView = title;
					holder.weekdaysView = summary;
					holder.enabledSwitch = enabledSwitch;
					holder.editorButton = menuImage;
					convertView.setTag(holder);

				} else {
					holder = (ItemHolder) convertView.getTag();
				}

				AlarmSchedule schedule = (AlarmSchedule) schedules.getSchedules().get(position);

				String text = formatTime(schedule);
				holder.titleView.setText(text);

				text = formatWeekdays(context, schedule);
				holder.weekdaysView.setText(text);

				holder.enabledSwitch.setVisibility(View.VISIBLE);
				// The listener is cleared before setChecked so that binding a recycled row does
				// not call setScheduleEnabled with the old row's state.
				holder.enabledSwitch.setOnCheckedChangeListener(null);
				holder.enabledSwitch.setChecked(schedule.isEnable());
				holder.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						// position is captured at bind time; notifyDataSetChanged rebinds rows
						// after each store change, so the index stays current.
						setScheduleEnabled(position, isChecked);
					}
				});
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is the ItemHolder set when the view was inflated, so the menu is
						// anchored to this row's editor icon.
						ItemHolder itemHolder = (ItemHolder) v.getTag();
						showItemMenu(position, itemHolder.editorButton);
					}
				});
			}

			return convertView;
		}

		private class AddItemHolder {
			LinearLayout layout;
		}
		private class ItemHolder {
			TextView titleView;
			TextView weekdaysView;
			SwitchCompat enabledSwitch;
			ImageView editorButton;
		}
	}

	private String formatTime(AlarmSchedule schedule) {
		// Only the hour and minute are set on today's Calendar, since only the time is formatted.
		// The same clock24key default of true picks 24-hour or 12-hour output.
		StringBuilder sb = new StringBuilder();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, schedule.getHour());
		calendar.set(Calendar.MINUTE, schedule.getMinute());
		boolean is24Hour = PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean("clock24key", true);
		if (is24Hour) {
			sb.append(DateFormatUtil.formatTime(calendar.getTime()
				, getResources().getConfiguration().locale));
		} else {
			sb.append(DateFormatUtil.format12HourTime(calendar.getTime()
				, getResources().getConfiguration().locale));
		}

		return sb.toString();
	}

	private String formatWeekdays(Context context, AlarmSchedule schedule) {
		// Example: in an English locale, mask 0x03 sets bits 0 and 1, which selects names[1] and
		// names[2] and gives "Sun, Mon".
		DateFormatSymbols symbols =
				new DateFormatSymbols(context.getResources().getConfiguration().locale);
		String[] names = symbols.getShortWeekdays();
		StringBuilder sb = new StringBuilder();

		// bit i of the weekdays mask maps to names[i + 1]
		for (int i=0; i<7; i++) {
			if (((schedule.getWeekdays() >> i) & 1)  == 1) {
				sb.append(names[i+1]);
				sb.append(", ");
			}
		}
		if (sb.length() > 0) {
			// Removes the trailing comma and space; an empty mask leaves the builder empty, so an
			// empty string is returned.
			sb.delete(sb.length() - 2, sb.length());
		}
		return sb.toString();
	}
}
