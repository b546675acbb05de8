/*
 * Lets the user edit the start and end time of the first reminder schedule, a RangeSchedule read
 * from Preferences, using two time pickers. When both hours fall in 1..12, an AM/PM toggle also
 * appears and adds 0 or 12 to the end hour. The fields startHour, startMinute, endHour and
 * endMinute hold the picked values, and amPmOffset holds the toggle, so the stored end hour is
 * (endHour + amPmOffset) % 24. Every picker result or toggle tap goes through checkTimeConflict,
 * which either saves at once or shows a night warning whose OK button saves. saveSchedule persists
 * the values and notifies NotificationScheduler only when they differ from what was stored.
 */
package com.seltavio.drinkwaterpro.settings;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.BaseActivity;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.dialog.SimpleTimePickerDialog;
import com.seltavio.drinkwaterpro.model.RangeSchedule;
import com.seltavio.drinkwaterpro.model.ScheduleManager;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SimpleTimeSettingActivity extends BaseActivity {
	private int startHour;
	private int startMinute;
	/**
	 * Raw end hour as picked or loaded; the hour actually saved is (endHour + amPmOffset) % 24, so
	 * this can differ from the stored end hour while PM is selected.
	 */
	private int endHour;
	private int endMinute;
	/**
	 * Either 0 or 12; it becomes 12 only inside updateAmPmSelection or the PM click listener it
	 * installs, both of which require startHour and endHour to be in 1..12.
	 */
	private int amPmOffset;
	/**
	 * Schedule as loaded in onCreate; saveSchedule reads its own copy from Preferences rather than
	 * using this field.
	 */
	private RangeSchedule schedule;
	private EditText startTimeEdit;
	private TextView endTimeView;
	private TextView amTextView;
	private TextView pmTextView;
	private TextView advancedSettingView;
	private LinearLayout amLayout;
	private LinearLayout pmLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_time_setting);
		// Flag inherited from BaseActivity; when it is set, no view field is assigned, so onStart
		// and onOptionsItemSelected check it too before touching anything.
		if (contentFailed) {
			return;
		}
		// Must run before initViews, because updateStartTimeText and updateEndTimeText format the
		// hour and minute fields it fills.
		loadSchedule();
		initViews();
	    // With FLAG_ALT_FOCUSABLE_IM the window does not bring up the soft keyboard, so the
	    // start-time EditText only serves as a tap target for the picker.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(contentFailed)
			return;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (contentFailed) {
			return;
		}
		GoogleAnalyticsHelper.sendScreenViewWithDebug(this, "SimpleNotificationTime");
	}

	private void loadSchedule() {
		Preferences prefs = Preferences.getInstance(SimpleTimeSettingActivity.this);
		ScheduleManager manager = prefs.getTimeSchedules();
		// Only the first schedule in the manager is read and edited; get(0) and the cast assume it
		// exists and is a RangeSchedule.
		schedule = (RangeSchedule) manager.getSchedules().get(0);
		startHour = schedule.getStartHour();
		startMinute = schedule.getStartMinute();
		endHour = schedule.getEndHour();
		endMinute = schedule.getEndMinute();
	}

	private void initViews() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.notification_start_end));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		this.startTimeEdit = (EditText) this.findViewById(R.id.guide_start_time);
		// Focus and click both open the picker: the focus change covers the first tap that gives
		// the EditText focus, and the click covers later taps while it already has focus.
		startTimeEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showStartTimePicker();
				}
			}
		});
		startTimeEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showStartTimePicker();
			}
		});
		updateStartTimeText();

		this.endTimeView = (TextView) this.findViewById(R.id.guide_end_time);
		endTimeView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showEndTimePicker();
				}				
			}
		});
		endTimeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showEndTimePicker();
			}
		});
		updateEndTimeText();

		advancedSettingView = (TextView) this.findViewById(R.id.advanced_setting);
		advancedSettingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openAdvancedSettings();
			}			
		});
		
		amTextView = (TextView) this.findViewById(R.id.am_textview);
		pmTextView = (TextView) this.findViewById(R.id.pm_textview);
		// colors[i] pairs with states[i], so selected AM/PM labels are green and unselected ones
		// gray; updateAmPmSelection only has to call setSelected.
		int colors[] = new int[] {getResources().getColor(R.color.nav_green), getResources().getColor(R.color.gray_c8)};
		
		int states[][] = new int[][] {
				new int[] {android.R.attr.state_selected},
				new int[] {-android.R.attr.state_selected}
		};
		ColorStateList colorList = new ColorStateList(states, colors);
		amTextView.setTextColor(colorList);
		pmTextView.setTextColor(colorList);
		
		// Labels come from the configured locale's own AM/PM strings, with index 0 for AM and
		// index 1 for PM.
		String amPmStrings[] = DateFormatSymbols.getInstance(getResources().getConfiguration().locale).getAmPmStrings();
		amTextView.setText(amPmStrings[0]);
		pmTextView.setText(amPmStrings[1]);
		
		this.amLayout = (LinearLayout) this.findViewById(R.id.am_layout);
		this.pmLayout = (LinearLayout) this.findViewById(R.id.pm_layout);
		// Size the AM/PM layouts to their labels once they have been measured
		amLayout.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int width = amTextView.getMeasuredWidth();
				// Before the first measure pass the width is 0, so the listener stays installed
				// until real sizes exist, then copies them to both layouts and removes itself;
				// returning true lets the draw proceed.
				if (width != 0) {
					LayoutParams lp = amLayout.getLayoutParams();					
					lp.width = amTextView.getMeasuredWidth();
					lp.height = amTextView.getMeasuredHeight();
					amLayout.setLayoutParams(lp);
					
					lp = pmLayout.getLayoutParams();					
					lp.width = pmTextView.getMeasuredWidth();
					lp.height = pmTextView.getMeasuredHeight();
					pmLayout.setLayoutParams(lp);
					
					amLayout.getViewTreeObserver().removeOnPreDrawListener(this);
				}
				return true;
			}
		});
		
		TextView textview = (TextView) this.findViewById(R.id.guide_start_time_label);
		// This listener stays installed, so alignLabelWidths runs on every pre-draw pass; because
		// it only ever widens a label, repeated runs change nothing once both share the widest
		// width.
		textview.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				alignLabelWidths();
				return true;
			}
		});
	}

	/**
	 * Gives the start and end labels the larger of their two measured widths so the time fields
	 * line up; measured widths of 80 and 120 make both layout widths 120, and a label is resized
	 * only when its width is below that maximum.
	 */
	private void alignLabelWidths() {
		TextView startLable = (TextView) this.findViewById(R.id.guide_start_time_label);		
		TextView endLable = (TextView) this.findViewById(R.id.guide_end_time_label);
		LayoutParams startLP = startLable.getLayoutParams();
		LayoutParams endLP = endLable.getLayoutParams();
		int maxWidth = Math.max(startLable.getMeasuredWidth(), endLable.getMeasuredWidth());
		if (startLP.width < maxWidth) {
			startLP.width = maxWidth;
			startLable.setLayoutParams(startLP);
		}
		if (endLP.width < maxWidth) {
			endLP.width = maxWidth;
			endLable.setLayoutParams(endLP);
		}
	}
	
	/**
	 * True for 1..12 inclusive, false for 0 and 13..23; only when both startHour and endHour pass
	 * this test is the AM/PM toggle shown.
	 */
	private boolean isValidHour12(int hour) {
		return  hour > 0 && hour < 13;
	}
	
	private void openAdvancedSettings() {
		TrackerLog.getInstance(SimpleTimeSettingActivity.this).logToService("Go Advanced settings");
		Intent intent = new Intent(SimpleTimeSettingActivity.this, NotificationTimeSettingActivity.class);
		startActivity(intent);
		finish();
	}

	private void updateStartTimeText() {
		// "clock24key" defaults to true, so 24-hour text is shown unless the preference is false;
		// the Calendar keeps today's date and only its hour and minute are set.
		boolean is24HourFormat = PreferenceManager.getDefaultSharedPreferences(SimpleTimeSettingActivity.this).getBoolean("clock24key", true);
		Calendar c = Calendar.getInstance(getResources().getConfiguration().locale);
		c.set(Calendar.HOUR_OF_DAY, startHour);
		c.set(Calendar.MINUTE, startMinute);		
		if (is24HourFormat) {
			startTimeEdit.setText(DateFormatUtil.formatTime(c.getTime(), getResources().getConfiguration().locale));
		} else {
			startTimeEdit.setText( DateFormatUtil.format12HourTime(c.getTime(), getResources().getConfiguration().locale));
		}
	}

	private void updateEndTimeText() {
		boolean is24HourFormat = PreferenceManager.getDefaultSharedPreferences(SimpleTimeSettingActivity.this)
				.getBoolean("clock24key", true);
		Calendar c = Calendar.getInstance(getResources().getConfiguration().locale);
		c.set(Calendar.HOUR_OF_DAY, endHour);
		c.set(Calendar.MINUTE, endMinute);
		if (is24HourFormat) {
			endTimeView.setText(DateFormatUtil.formatTime(c.getTime(), getResources().getConfiguration().locale));
		} else {
			// In 12-hour mode with both hours in 1..12, the end time is shown as bare "hh:mm" with
			// no marker, because the visible toggle supplies AM or PM; endHour 8 with minute 5
			// shows "08:05" whichever side is selected.
			if (isValidHour12(startHour) && isValidHour12(endHour)) {
				SimpleDateFormat format = new SimpleDateFormat("hh:mm");
				endTimeView.setText(format.format(c.getTime()));
			} else {
				endTimeView.setText(DateFormatUtil.format12HourTime(c.getTime(), getResources().getConfiguration().locale));
			}
		}
	}

	protected void showEndTimePicker() {
		TrackerLog.getInstance(SimpleTimeSettingActivity.this).logToService("Click the end time[Simple]");
		boolean is24HourFormat = PreferenceManager.getDefaultSharedPreferences(SimpleTimeSettingActivity.this).getBoolean("clock24key", true);
		// Picking an end time resets amPmOffset to 0 and runs the check as a picker change
		// (isStart true), so the AM/PM toggle is re-evaluated for the new hour.
		SimpleTimePickerDialog timeDialog = new SimpleTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker arg0, int hour, int minute) {
				endHour = hour;
				endMinute = minute;
				updateEndTimeText();
				amPmOffset = 0;
				checkTimeConflict(true);
			}
		}, endHour, endMinute, is24HourFormat);
		timeDialog.setTitle(getString(R.string.end));
		showDialog(timeDialog);
	}

	protected void showStartTimePicker() {
		TrackerLog.getInstance(SimpleTimeSettingActivity.this).logToService("Click the start time[Simple]");
		boolean is24HourFormat = PreferenceManager.getDefaultSharedPreferences(SimpleTimeSettingActivity.this).getBoolean("clock24key", true);
		SimpleTimePickerDialog timeDialog = new SimpleTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker arg0, int hour, int minute) {
				startHour = hour;
				startMinute = minute;				
				// Both texts are refreshed because the end text's format depends on whether
				// startHour is in 1..12.
				updateStartTimeText();
				updateEndTimeText();
				checkTimeConflict(true);
			}
		}, startHour, startMinute, is24HourFormat);
		timeDialog.setTitle(getString(R.string.start));
		showDialog(timeDialog);
	}
	
	/**
	 * With both hours in 1..12, shows the toggle and selects AM (offset 0) when isStartAm is true
	 * or PM (offset 12) when false, replacing the click listeners on each call; otherwise it hides
	 * the labels, drops the listeners and forces offset 0. A tap acts only on the unselected side
	 * and rechecks with isStart false, which never moves the toggle again.
	 */
	private void updateAmPmSelection(boolean isStartAm) {
		if (isValidHour12(startHour) && isValidHour12(endHour)) {
			GoogleAnalyticsHelper.sendEvent(SimpleTimeSettingActivity.this, "Error", "User", "TimeBefore13");
			amTextView.setVisibility(View.VISIBLE);
			pmTextView.setVisibility(View.VISIBLE);
			amPmOffset = 12;
			if (isStartAm) {
				amPmOffset = 0;
				amTextView.setSelected(true);
				pmTextView.setSelected(false);
			} else {
				amPmOffset = 12;
				TrackerLog.getInstance(SimpleTimeSettingActivity.this).logToService("Force change end time " + (endHour + amPmOffset) % 24);
				amTextView.setSelected(false);
				pmTextView.setSelected(true);
			}
			amLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!amTextView.isSelected()) {
						TrackerLog.getInstance(SimpleTimeSettingActivity.this).logToService("user change end time to am");
						amPmOffset = 0;
						amTextView.setSelected(true);
						pmTextView.setSelected(false);
						checkTimeConflict(false);
					}
				}
			});
			pmLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!pmTextView.isSelected()) {
						TrackerLog.getInstance(SimpleTimeSettingActivity.this).logToService("user change end time to pm");
						amPmOffset = 12;
						amTextView.setSelected(false);
						pmTextView.setSelected(true);
						checkTimeConflict(false);
					}
				}
			});
		} else {
			amPmOffset = 0;
			amTextView.setVisibility(View.GONE);
			pmTextView.setVisibility(View.GONE);
			amLayout.setOnClickListener(null);
			pmLayout.setOnClickListener(null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (contentFailed) {
			return super.onOptionsItemSelected(item);
		}
		switch (item.getItemId())
	    {
	    	// The Up button here and the back key in onKeyDown both open
	    	// NotificationSettingActivity explicitly and finish this screen.
	    	case android.R.id.home:
	    		returnToNotificationSettings();
	    		break;
	    	default:
	       		break;
	    }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToNotificationSettings();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Both times are built on one Calendar, so they share today's date and current seconds; equal
	 * times return false. An end of 00:00 moves to the next day, so start 23:00 is not after it,
	 * while an end of 00:30 stays on the same day and start 23:00 counts as after it.
	 */
	private boolean isStartAfterEnd(int startHour, int startMinute, int endHour, int endMinute) {
		Calendar c = Calendar.getInstance(Locale.getDefault());
		c.set(Calendar.HOUR_OF_DAY, startHour);
		c.set(Calendar.MINUTE, startMinute);
		Date s = c.getTime();
		c.set(Calendar.HOUR_OF_DAY, endHour);
		c.set(Calendar.MINUTE, endMinute);
		// An end time of 00:00 means midnight at the end of the day
		if (endHour == 0 && endMinute == 0) {
			c.add(Calendar.DATE, 1);
		}
		return s.after(c.getTime());
	}
	
	/**
	 * The schedule is saved only if the user presses OK; closing the dialog any other way leaves
	 * the stored schedule unchanged.
	 */
	private void showNightWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SimpleTimeSettingActivity.this);
		builder.setTitle(getString(R.string.wakeup_sleep));
		builder.setMessage(getString(R.string.night_notify_tip));
		builder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GoogleAnalyticsHelper.sendEventWithDebug(SimpleTimeSettingActivity.this,
						"Time", "NotificationTime", "Night", 0L);
				GoogleAnalyticsHelper.sendEventWithDebug(SimpleTimeSettingActivity.this,
						"Time", "NotificationTime", startHour+":"+startMinute+"-"+endHour+":"+endMinute, 0L);
				saveSchedule();
			}
		});
		showDialog(builder.create());
	}
	
	/**
	 * Trace: start 9:00 with end picked as 11:00 and isStart true; both hours are in 1..12 so the
	 * offset stays 0, actualEndHour is 11, nothing conflicts, analytics logs 9:0-11:0,
	 * updateAmPmSelection(false) selects PM and sets offset 12, and saveSchedule stores 23:00.
	 * With an end of 5:00 instead, 9:00 is after 5:00, so the night warning opens and AM is
	 * selected.
	 */
	private void checkTimeConflict(boolean isStart) {
		// Leaving the 1..12 range on a picker change drops any PM offset, since the toggle is
		// about to be hidden.
		if (isStart && !(isValidHour12(startHour) && isValidHour12(endHour))) {
			amPmOffset = 0;
		}
		int actualEndHour = (endHour + amPmOffset) % 24;
		if (isStart) {
			// For a picker change, equal hours count as a conflict only above 13, for example
			// start 15:10 with end 15:40.
			if (isStartAfterEnd(startHour, startMinute, actualEndHour, endMinute) || (startHour == actualEndHour && startHour > 13)) {
				showNightWarning();
				updateAmPmSelection(true);
				return;
			}
		} else {
			// For a toggle change, any equal hours conflict, for example start 9:00 with an AM end
			// of 9:30, and the toggle is left as it is.
			if (isStartAfterEnd(startHour, startMinute, actualEndHour, endMinute) || startHour == actualEndHour) {
				showNightWarning();
				return;						
			}
		}
					
		GoogleAnalyticsHelper.sendEventWithDebug(SimpleTimeSettingActivity.this,
				"Time", "NotificationTime", startHour+":"+startMinute+"-"+actualEndHour+":"+endMinute, 0L);
		// Only picker changes move the toggle; updateAmPmSelection(false) runs before
		// saveSchedule, so the saved end hour uses any PM offset it sets.
		if (isStart) {
			updateAmPmSelection(false);
		}
		saveSchedule();
	}

	private void returnToNotificationSettings() {
		Intent intent = new Intent(SimpleTimeSettingActivity.this, NotificationSettingActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Reads the stored schedule to compare against, writes the four values back and persists the
	 * whole manager; the log line shows the raw endHour, not the offset one. NotificationScheduler
	 * is notified only when a stored value actually changed, so confirming the same times again
	 * sends nothing.
	 */
	private void saveSchedule() {
		Preferences prefs = Preferences.getInstance(SimpleTimeSettingActivity.this);
		ScheduleManager manager = prefs.getTimeSchedules();
		RangeSchedule schedule = (RangeSchedule) manager.getSchedules().get(0);
		int actualEndHour = (endHour + amPmOffset) % 24;
		boolean isChanged = startHour != schedule.getStartHour()
				|| startMinute != schedule.getStartMinute()
				|| actualEndHour != schedule.getEndHour()
				|| endMinute != schedule.getEndMinute(); 
		
		schedule.setStartHour(startHour);
		schedule.setStartMinute(startMinute);
		schedule.setEndHour(actualEndHour);
		schedule.setEndMinute(endMinute);
		
		prefs.setTimeSchedules(manager);
		
		TrackerLog.getInstance(SimpleTimeSettingActivity.this).logToService("Change reminder start and end time:" + startHour + ":" + startMinute  + "~"
				+ endHour + ":" + endMinute);
		TrackerLog.getInstance(SimpleTimeSettingActivity.this).logToService("System 24-hour format:"
				+ (DateFormat.is24HourFormat(SimpleTimeSettingActivity.this) ? "24hrs" : "12hrs")
				+ "Application 24-hour format:" + (prefs.is24HourClock() ? "24hrs" : "12hrs"));
		if (isChanged) {
			notifyScheduleChanged();
		}
	}

	/**
	 * Called only from saveSchedule after a stored value changed; it delegates entirely to
	 * NotificationScheduler.sendBootBroadcast.
	 */
	private void notifyScheduleChanged() {
		NotificationScheduler.sendBootBroadcast(this);
	}
}
