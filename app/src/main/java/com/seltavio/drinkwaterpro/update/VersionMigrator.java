/*
 * Runs one-time data fixes when the stored app version differs from the installed version code.
 * Each step is gated by the stored version, so an upgrade from below 124 runs all three: fixing
 * range-schedule end hours, deleting two old pressed-button images, and moving the Dropbox token.
 * A stored version of 126, for example, runs only the Dropbox step. The version is saved only
 * after the steps, so if a step throws, the old version stays and the migration runs again on the
 * next migrate call.
 */
package com.seltavio.drinkwaterpro.update;

import android.content.Context;

import com.seltavio.common.AppUtils;
import com.seltavio.common.StorageDirs;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.model.RangeSchedule;
import com.seltavio.drinkwaterpro.model.Schedule;
import com.seltavio.drinkwaterpro.model.ScheduleManager;
import com.seltavio.drinkwaterpro.model.WeekdayUtils;
import com.seltavio.drinkwaterpro.i.a.DropboxSyncManager;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class do some migration after app update to a new version.
 */
public class VersionMigrator {

    private Context appContext;

    public VersionMigrator(Context context) {
        this.appContext = context;
    }

    public void migrate() {
        Preferences sp = Preferences.getInstance(appContext);
        int version = sp.getCurrentVersion();
        if (version != AppUtils.getVersionCode(appContext)) {
            if (version < 124) {
                TrackerLog.getInstance(appContext).logToService("update old version: " + version);

                fixLegacySchedules();
            }

            if (version < 125) {
                deleteOldButtonImages();
            }

            if (version < 129) {
                TrackerLog.getInstance(appContext).logToService("update old version: " + version + "to 129");
                DropboxSyncManager manager = new DropboxSyncManager(appContext);
                manager.migrateLegacyToken();
            }

            sp.saveCurrentVersion();
        }
    }

    /**
     * Walks each schedule of type 1, casts it to RangeSchedule and adjusts its end hour, then
     * writes the whole set back once if any changed. Each adjusted schedule that is enabled and
     * covers today's weekday triggers the boot broadcast.
     */
    private void fixLegacySchedules() {
        Preferences sp = Preferences.getInstance(appContext);
        ScheduleManager scheduleManager = sp.getTimeSchedules();
        boolean updated = false;
        for (Schedule schedule : scheduleManager.getSchedules()) {
            if (schedule.getType() == 1) {
                RangeSchedule rs = (RangeSchedule) schedule;
                if (adjustLegacyEndHour(rs)) {
                    int w = WeekdayUtils.getWeekdayOfDate(sp.getCurrentDate());
                    // Weekdays form a bit mask; w is the current date's bit, so a non-zero AND
                    // means the schedule applies today.
                    if (rs.isEnable() && ((rs.getWeekdays() & w) != 0)) {
                        NotificationScheduler.sendBootBroadcast(appContext);
                    }
                    updated = true;
                }
            }
        }

        if (updated) {
            sp.setTimeSchedules(scheduleManager);
        }
    }

    /**
     * Places start and end on the current date. When the start is not after the end and the end
     * hour is 1 to 12, it moves the end 12 hours later. Example: 08:00~10:00 becomes 08:00~22:00,
     * while 08:00~00:30 and 14:00~09:00 stay unchanged.
     */
    private boolean adjustLegacyEndHour(RangeSchedule rs) {
        boolean updated = false;
        Preferences sp = Preferences.getInstance(appContext);
        Calendar tempCal = Calendar.getInstance();
        tempCal.set(Calendar.SECOND, 0);
        tempCal.set(Calendar.MILLISECOND, 0);
        // setTime replaces the whole instant with the parsed current date, which is why seconds
        // and milliseconds are cleared again below.
        tempCal.setTime(DateFormatUtil.parseDate(sp.getCurrentDate()));

        int startHour = rs.getStartHour();
        int startMinute = rs.getStartMinute();
        tempCal.set(Calendar.HOUR_OF_DAY, startHour);
        tempCal.set(Calendar.MINUTE, startMinute);
        tempCal.set(Calendar.SECOND, 0);
        tempCal.set(Calendar.MILLISECOND, 0);
        Date startTime = tempCal.getTime();

        int endHour = rs.getEndHour();
        int endMinute = rs.getEndMinute();

        tempCal.set(Calendar.HOUR_OF_DAY, endHour);
        tempCal.set(Calendar.MINUTE, endMinute);
        if (!startTime.after(tempCal.getTime()) && endHour > 0 && endHour < 13) {
            // change end hour to afternoon
            int newEndHour = (endHour + 12) % 24;
            // An end hour of 12 wraps to 0 through the modulo, so 09:00~12:30 becomes 09:00~00:30.
            rs.setEndHour(newEndHour);
            updated = true;
            String oldSchedule = String.format(Locale.ENGLISH, "%02d:%02d~%02d:%02d",
                    startHour, startMinute, endHour, endMinute);
            String newSchedule = String.format(Locale.ENGLISH, "%02d:%02d~%02d:%02d",
                    startHour, startMinute, newEndHour, endMinute);
            TrackerLog.getInstance(appContext)
                    .logToService("Force change " + oldSchedule + " to " + newSchedule + " for old user");
        }

        return updated;
    }

    /**
     * Builds file names from the reminder-off and mute drawables' resource entry names plus
     * _pressed.png in the app's storage directory. Each file that exists is deleted and logged,
     * and missing files are skipped.
     */
    private void deleteOldButtonImages() {
        String name = appContext.getResources().getResourceEntryName(R.drawable.icon_reminderoff);
        String parent = StorageDirs.getDirectory(appContext);

        File f1 = new File(parent, name + "_pressed.png");
        if (f1.exists()) {
            f1.delete();
            TrackerLog.getInstance(appContext).logToService("Delete old version " + f1.getAbsolutePath());
        }

        name = appContext.getResources().getResourceEntryName(R.drawable.icon_mute);
        f1 = new File(parent, name + "_pressed.png");
        if (f1.exists()) {
            f1.delete();
            TrackerLog.getInstance(appContext).logToService("Delete old version " + f1.getAbsolutePath());
        }
    }
}
