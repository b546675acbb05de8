package com.seltavio.drinkwaterpro.fit;

/**
 * Schedule edit callbacks; the int and boolean arguments carry the new value.
 */
public interface ScheduleChangeListener {
	void onDataChanged();
	void onHourChanged(int hour);
	void onEnabledChanged(boolean enabled);
	void onWeekdaysChanged(int weekdays);
}
