/*
 * Adds, edits and deletes drink records and keeps the state that depends on them in step: today's
 * total and cup count in Preferences, reminder scheduling, widget and wear progress, and a
 * per-record sync link for the S Health partner. The add paths insert the record, and only when
 * the switched date equals the current date do they refresh the total, bump the cup count and push
 * updates; then they create a link with status 1. The update and delete paths look up that link.
 * On delete, a status-1 link is removed outright, and any other link is marked 5. On update, any
 * link not at status 1 is marked 3.
 */
package com.seltavio.drinkwaterpro.intake;

import android.content.Context;

import com.seltavio.common.App;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.model.DrinkRecord;
import com.seltavio.drinkwaterpro.model.DrinkRecordLink;
import com.seltavio.drinkwaterpro.util.Actions;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.UnitConversions;
import com.seltavio.drinkwaterpro.util.WearSync;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDateTime;

public class CupRecordManager {
	/**
	 * The application context from App, used for every Preferences and database call in this
	 * class.
	 */
	private Context context;

	public CupRecordManager() {
		this.context = App.getInstance().getContext();
	}

	/**
	 * Handle preset cup check-in.
	 */
	public void addPresetCup(Cup cup) {
		double capacity = cup.getCapacity();
		if ("OZ".equalsIgnoreCase(cup.getUnit())) {
			capacity = UnitConversions.ouncesToMl(capacity);
		}

		Preferences preferences = Preferences.getInstance(context);
		preferences.setUserLastWaterInfo("" + capacity);

		insertPresetRecord(cup);

		// The switched date is the date the record is filed under. A record for another day is
		// still inserted, but today's total, count, reminders and wear progress change only when
		// that date is today.
		if (preferences.getSwitchedDate().equals(preferences.getCurrentDate())) {
			refreshDailyTotal();
			preferences.setDate(DateFormatUtil.getTodayString());
			preferences.setTime(DateFormatUtil.getCurrentTimeString());
			preferences.setCupCount(preferences.getCupCount() + 1);
			scheduleReminders();
			WearSync.sendWidgetUpdate(context);
			WearSync.syncDrinkProgress(context);
		}
	}

	/**
	 * Save the preset cup check-in as a drink record.
	 */
	private void insertPresetRecord(Cup cup) {
		Preferences preferences = Preferences.getInstance(context);

		// A record with the same date and image reuses its cupType, so repeat drinks from one cup
		// share a type. Otherwise the type is one above the date's highest, for example a highest
		// of 2 gives 3.
		DrinkRecord existing = WaterDBManager.getInstance().getDrinkRecordByDateAndImage(
			context, preferences.getSwitchedDate(), cup.getImage());

		int cupType;
		if (existing != null) {
			cupType = existing.getCupType();
		} else {
			int maxType = WaterDBManager.getInstance().getMaxCupTypeOnDate(
				context, preferences.getSwitchedDate());
			cupType = maxType + 1;
		}

		DrinkRecord drinkRecord = new DrinkRecord();
		drinkRecord.setCapacity(cup.getCapacity());
		drinkRecord.setDate(preferences.getSwitchedDate());
		drinkRecord.setUnit(preferences.getUserWaterUnit());
		drinkRecord.setImage(cup.getImage());
		drinkRecord.setTime(DateFormatUtil.getCurrentTimeString());
		// The goal and today's progress are copied as they stand when the record is written.
		drinkRecord.setWater(Double.valueOf(preferences.getUserWaterYield()));
		drinkRecord.setProgress(Double.valueOf(preferences.getTodayFinish()));
		drinkRecord.setCupType(cupType);

		// The database id comes back as a long and is narrowed to int. createSyncRecord relies on
		// it being positive.
		int id = (int) WaterDBManager.getInstance().insertDrinkRecord(context, drinkRecord);
		drinkRecord.setId(id);

		TrackerLog.getInstance(context).logToService(
			"Add cup:" + drinkRecord.getDate() + " " + drinkRecord.getTime() + " " + drinkRecord.getCapacity() + drinkRecord.getUnit());

		createSyncRecord(drinkRecord);
	}

	/**
	 * Create a pending sync link for a saved drink record.
	 */
	private void createSyncRecord(DrinkRecord drinkRecord) {
		Preferences.getInstance(context);
		// A non-positive id, such as from a failed insert, means no link is created and nothing is
		// written to S Health.
		if (drinkRecord.getId() > 0) {
			DrinkRecordLink drinkRecordLink = new DrinkRecordLink();
			drinkRecordLink.setDrinkRecordId(drinkRecord.getId());
			drinkRecordLink.setPartner(Actions.FitnessPackages.sHealthPackage);
			StringBuilder builder = new StringBuilder(drinkRecord.getDate()).append(" ").append(drinkRecord.getTime());
			org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
			// The creation time is parsed from the record's date and time with the pattern
			// yyyy-MM-dd HH:mm in the default time zone, so both fields must follow that form or
			// the parse throws.
			drinkRecordLink.setCreateTime(LocalDateTime.parse(builder.toString(), formatter).toDate().getTime());

			Calendar calendar = Calendar.getInstance();
			// Milliseconds are zeroed so the update time is a whole second; the delete and update
			// paths do the same.
			calendar.set(Calendar.MILLISECOND, 0);
			drinkRecordLink.setUpdateTime(calendar.getTimeInMillis());

			// Status 1 marks a link that is new and not yet pushed. deleteCupRecord,
			// updateCupRecord and deleteRecordsOnDate branch on this value.
			drinkRecordLink.setSyncStatus(1);
			WaterDBManager.getInstance().insertSyncInfo(context, drinkRecordLink);

			WearSync.writeWaterIntakeToSHealth(context);
		}
	}

	/**
	 * Add a drink record stamped with the current time.
	 */
	public void addCupRecord(DrinkRecord drinkRecord) {
		// The id is reset so the insert assigns a new one. Only the time is replaced with the
		// current HH:mm, and the caller's date is kept.
		drinkRecord.setId(0);
		Calendar cal = Calendar.getInstance();
		drinkRecord.setTime(new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(cal.getTime()));

		int id = (int) WaterDBManager.getInstance().insertDrinkRecord(context, drinkRecord);
		drinkRecord.setId(id);

		Preferences preferences = Preferences.getInstance(context);
		// This compares the switched date, not the record's own date.
		if (preferences.getSwitchedDate().equals(preferences.getCurrentDate())) {
			refreshDailyTotal();
			preferences.setDate(DateFormatUtil.getTodayString());
			preferences.setTime(DateFormatUtil.getCurrentTimeString());
			preferences.setCupCount(preferences.getCupCount() + 1);
			scheduleReminders();
			WearSync.sendWidgetUpdate(context);
			WearSync.syncDrinkProgress(context);
		}

		// The sync link is created whether or not the record's date is today.
		createSyncRecord(drinkRecord);
	}

	/**
	 * Delete a cup record and update totals.
	 */
	public boolean deleteCupRecord(DrinkRecord drinkRecord) {
		boolean result = WaterDBManager.getInstance().deleteDrinkRecord(context, "" + drinkRecord.getId());

		if (result) {
			Preferences preferences = Preferences.getInstance(context);
			// Unlike the add paths, this checks the deleted record's own date against today.
			if (drinkRecord.getDate().equals(preferences.getCurrentDate())) {
				refreshDailyTotal();
				decrementCupCount();
				scheduleReminders();
				WearSync.sendWidgetUpdate(context);
				WearSync.syncDrinkProgress(context);
			}

			String date = drinkRecord.getDate();
			String time = drinkRecord.getTime();
			double capacity = drinkRecord.getCapacity();
			String unit = drinkRecord.getUnit();
			TrackerLog.getInstance(context).logToService(
				"Delete cup:" + date + " " + time + " " + capacity + unit);

			DrinkRecordLink drinkRecordLink = WaterDBManager.getInstance().getSyncInfoByDrinkId(
				context, drinkRecord.getId());
			if (drinkRecordLink != null) {
				// A status-1 link is removed along with the record, and the method returns early
				// without calling deleteWaterIntakeFromSHealth.
				if (drinkRecordLink.getSyncStatus() == 1) {
					WaterDBManager.getInstance().deleteSyncInfo(context, drinkRecordLink.getDrinkRecordId());
					return result;
				} else {
					// Any other status is marked 5 with a fresh update time and kept, then S
					// Health deletion is triggered below.
					drinkRecordLink.setSyncStatus(5);

					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.MILLISECOND, 0);
					drinkRecordLink.setUpdateTime(calendar.getTimeInMillis());
					WaterDBManager.getInstance().updateSyncInfo(context, drinkRecordLink);
				}
			}
			WearSync.deleteWaterIntakeFromSHealth(context);
		}
		return result;
	}

	private void decrementCupCount() {
		Preferences preferences = Preferences.getInstance(context);
		int cupCount = preferences.getCupCount();
		// Keeps the count from going below zero.
		if (cupCount > 0) {
			preferences.setCupCount(cupCount - 1);
		}
	}

	/**
	 * Update a drink record and mark the sync link.
	 */
	public void updateCupRecord(DrinkRecord drinkRecord) {
		WaterDBManager.getInstance().updateDrinkRecord(context, drinkRecord);

		String date = drinkRecord.getDate();
		Preferences preferences = Preferences.getInstance(context);
		if (date.equals(preferences.getCurrentDate())) {
			refreshDailyTotal();
			scheduleReminders();
			WearSync.sendWidgetUpdate(context);
			WearSync.syncDrinkProgress(context);
		}

		DrinkRecordLink drinkRecordLink = WaterDBManager.getInstance().getSyncInfoByDrinkId(
			context, drinkRecord.getId());
		if (drinkRecordLink != null) {
			// A status-1 link keeps that status so it is still treated as new. Only other statuses
			// become 3.
			if (drinkRecordLink.getSyncStatus() != 1) {
				drinkRecordLink.setSyncStatus(3);
			}

			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.MILLISECOND, 0);
			drinkRecordLink.setUpdateTime(calendar.getTimeInMillis());
			WaterDBManager.getInstance().updateSyncInfo(context, drinkRecordLink);
		}
		// Called whether or not a link exists.
		WearSync.updateWaterIntakeInSHealth(context);
	}

	/**
	 * Delete all records on a given date.
	 */
	public void deleteRecordsOnDate(String date) {
		Preferences preferences = Preferences.getInstance(context);
		// Records are read before the bulk delete so their ids can still be used to find their
		// sync links.
		List<DrinkRecord> drinkRecordList = WaterDBManager.getInstance().getDrinkRecordsByDate(context, date);
		WaterDBManager.getInstance().deleteDrinkRecordsByDate(context, date);
		// With a null list, neither the reset of today's values nor the link handling runs.
		if (null != drinkRecordList) {
			if (preferences.getCurrentDate().equals(date)) {
				// Today's values are zeroed directly instead of being summed again through
				// refreshDailyTotal.
				preferences.setUserWaterInfo("0");
				preferences.setUserLastWaterInfo("0");
				preferences.setCupNumber(0);
				preferences.setCupCount(0);
				scheduleReminders();
				WearSync.sendWidgetUpdate(context);
				WearSync.syncDrinkProgress(context);
			}

			for (DrinkRecord item : drinkRecordList) {
				DrinkRecordLink drinkRecordLink = WaterDBManager.getInstance().getSyncInfoByDrinkId(
					context, item.getId());
				if (drinkRecordLink != null) {
					if (drinkRecordLink.getSyncStatus() == 1) {
						// Unlike deleteCupRecord, the loop continues to the next record here
						// rather than returning.
						WaterDBManager.getInstance().deleteSyncInfo(context, drinkRecordLink.getDrinkRecordId());
						continue;
					} else {
						// Unlike deleteCupRecord, no update time is set before saving.
						drinkRecordLink.setSyncStatus(5);
						WaterDBManager.getInstance().updateSyncInfo(context, drinkRecordLink);
					}
				}
			}
			WearSync.deleteWaterIntakeFromSHealth(context);
		}
	}

	/**
	 * Recalculate today's total from drink records, converting it when the unit is OZ.
	 */
	private void refreshDailyTotal() {
		Preferences preferences = Preferences.getInstance(context);
		// Sums the current date's records, not the switched date's. When the unit is OZ, the sum
		// is converted to ml before it is stored as a string.
		float amount = WaterDBManager.getInstance().getDailyTotal(context, preferences.getCurrentDate());
		if ("OZ".equalsIgnoreCase(preferences.getUserWaterUnit())) {
			amount = (float) UnitConversions.ouncesToMl(amount);
		}
		preferences.setUserWaterInfo("" + amount);
	}

	private void scheduleReminders() {
		Preferences preferences = Preferences.getInstance(context);
		// Reminders are rescheduled only in smart reminder mode or reminder mode one.
		if (preferences.isSmartReminder() || preferences.isTodayReminderModeOne()) {
			NotificationScheduler.sendBootBroadcast(context);
		}
	}
}
