/*
 * Covers the reminder time screens: wake and sleep times on the simple screen, the day schedule
 * with its add dialog and weekday choice, the nap time checks, and fixed-time reminders. Each
 * screen is built directly, or by tapping a row of the reminder settings list and building the
 * activity that row started. Results are read from the time-schedule and fixed-time lists in the
 * preferences and from the text drawn on screen. Dialogs open one after another, so each helper
 * call answers whichever dialog is latest.
 */
package com.seltavio.drinkwaterpro.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.ScreenPrinter;
import com.seltavio.drinkwaterpro.model.AlarmSchedule;
import com.seltavio.drinkwaterpro.model.AlarmSchedule2;
import com.seltavio.drinkwaterpro.model.RangeSchedule;
import com.seltavio.drinkwaterpro.model.Schedule;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Wake/sleep times, day schedule (add dialog, weekdays), fixed-time reminders. */
public class ReminderTimesTest extends SettingsTestSupport {

    /**
     * Collects every schedule with the given name, enabled or not.
     */
    private List<Schedule> named(String name) {
        return named(name, false);
    }

    /**
     * With enabledOnly set, disabled schedules of that name are left out. The order follows the
     * stored list.
     */
    private List<Schedule> named(String name, boolean enabledOnly) {
        List<Schedule> found = new ArrayList<>();
        for (Schedule s : prefs.getTimeSchedules().getSchedules()) {
            if (name.equals(s.getName()) && (s.isEnable() || !enabledOnly)) {
                found.add(s);
            }
        }
        return found;
    }

    private void addSchedule(NotificationTimeSettingActivity activity, int choice) {
        ListView list = activity.findViewById(R.id.notification_times_list);
        // The add control sits in the last row of the adapter. Its dialog takes a view id that
        // picks the kind of schedule, and the test then answers the time picker that follows.
        row(list, list.getAdapter().getCount() - 1).findViewById(R.id.add_layout).performClick();
        latestDialog().findViewById(choice).performClick();
    }

    /** Opens the reminders screen, taps a row (choosing a menu item if given), starts what it opens. */
    private <T extends Activity> T openFromReminders(Class<T> screen, int pos, int menuItem, boolean confirm) {
        NotificationSettingActivity reminders = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        tap((ListView) reminders.findViewById(R.id.setting_list), pos);
        // A menuItem of 0 means the tap needs no menu choice.
        if (menuItem != 0) {
            chooseMenuItem(menuItem);
        }
        // When confirm is set, the first tap raises a dialog instead of starting a screen. After
        // OK, the row is tapped again so the screen is started.
        if (confirm) {
            press(DialogInterface.BUTTON_POSITIVE);
            tap((ListView) reminders.findViewById(R.id.setting_list), pos);
        }
        return Robolectric.buildActivity(screen, shadowOf(reminders).getNextStartedActivity()).setup().get();
    }

    @Test
    public void wakeAndSleepTimesSimple() {
        // Row 3 with the edit menu item opens the simple screen, and no confirmation is needed.
        SimpleTimeSettingActivity activity = openFromReminders(SimpleTimeSettingActivity.class, 3, R.id.menu_edit, false);
        activity.findViewById(R.id.guide_start_time).performClick();
        pickTime(8, 0);
        activity.findViewById(R.id.guide_end_time).performClick();
        pickTime(23, 30);
        // The first stored schedule is the day range the two pickers edit. Minutes are joined
        // unpadded, so 8:00 reads 8:0 here while the screen shows 08:00.
        RangeSchedule day = (RangeSchedule) prefs.getTimeSchedules().getSchedules().get(0);
        assertEquals("8:0-23:30", day.getStartHour() + ":" + day.getStartMinute() + "-" + day.getEndHour() + ":" + day.getEndMinute());
        String shown = ScreenPrinter.texts(activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("08:00") && shown.contains("23:30"));
        // The advanced button leads to the full schedule screen.
        activity.findViewById(R.id.advanced_setting).performClick();
        assertEquals(NotificationTimeSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void daySchedulePlanAddsDinnerForChosenWeekdays() {
        NotificationTimeSettingActivity activity = Robolectric.buildActivity(NotificationTimeSettingActivity.class).setup().get();
        // Adding a dinner at 19:00 leads straight to the weekday dialog.
        addSchedule(activity, R.id.dinner_layout);
        pickTime(19, 0);
        // Weekday dialog: untick Sunday, then OK.
        chooseListItem(0);
        press(DialogInterface.BUTTON_POSITIVE);
        // The plan's 18:00 dinner keeps only the day the new one leaves out.
        List<Schedule> dinners = named("Dinner");
        assertEquals(2, dinners.size());
        // 0x01 is the one weekday left with the old dinner, and 0x7e is the other six bits of
        // 0x7f. The two dinners therefore split the week with no day in common.
        assertEquals(0x01, dinners.get(0).getWeekdays());
        AlarmSchedule2 dinner = (AlarmSchedule2) dinners.get(1);
        assertEquals(19, dinner.getHour());
        assertEquals(0x7e, dinner.getWeekdays());
        assertTrue(prefs.isTimeMode());
        // The root view of the first list row holds the whole window, so the printed text covers
        // every row.
        String shown = ScreenPrinter.texts(row((ListView) activity.findViewById(R.id.notification_times_list), 0).getRootView());
        assertTrue(shown, shown.contains("19:00"));
    }

    @Test
    public void napThatEndsBeforeItStartsIsRefusedAndOverlappingNapReplacesTheOld() {
        NotificationTimeSettingActivity activity = Robolectric.buildActivity(NotificationTimeSettingActivity.class).setup().get();
        // The plan starts with exactly one nap schedule.
        assertEquals(1, named("NoonSleep").size());
        addSchedule(activity, R.id.noonsleep_layout);
        pickTime(14, 0);
        // A 14:00 start with a 13:00 end is refused with a toast, and the stored nap keeps its 13
        // o'clock start.
        pickTime(13, 0);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.noonsleep_time_error)));
        assertEquals(13, ((RangeSchedule) named("NoonSleep").get(0)).getStartHour());

        // The start picker is open again; then a 13:30-14:30 nap overlaps the 13:00-14:00 one on
        // every day and takes its place.
        pickTime(13, 0);
        // A 13:00 start with a 14:00 end passes the check and leaves one enabled nap.
        pickTime(14, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, named("NoonSleep", true).size());
        addSchedule(activity, R.id.noonsleep_layout);
        // 13:30 to 14:30 overlaps 13:00 to 14:00 by thirty minutes. Afterwards only the new nap is
        // enabled, with start minute 30.
        pickTime(13, 30);
        pickTime(14, 30);
        press(DialogInterface.BUTTON_POSITIVE);
        // Only enabled naps are counted, so a nap that is still stored but disabled does not
        // count.
        List<Schedule> naps = named("NoonSleep", true);
        assertEquals(1, naps.size());
        assertEquals(30, ((RangeSchedule) naps.get(0)).getStartMinute());
    }

    @Test
    public void fixedTimeReminderAdded() {
        // Leaving smart mode for fixed times asks first; then the row opens the fixed-time screen.
        FixedTimeSettingActivity activity = openFromReminders(FixedTimeSettingActivity.class, 4, 0, true);
        assertFalse(prefs.isSmartReminder());
        ListView list = activity.findViewById(R.id.notification_times_list);
        // The count is taken before adding because the plan may already hold fixed times.
        int before = prefs.getFixedTimeSchedules().getSchedules().size();
        row(list, list.getAdapter().getCount() - 1).findViewById(R.id.add_layout).performClick();
        // The add row opens a time picker directly, followed by a dialog whose OK saves the
        // reminder.
        pickTime(7, 15);
        press(DialogInterface.BUTTON_POSITIVE);
        List<AlarmSchedule> fixed = prefs.getFixedTimeSchedules().getSchedules();
        assertEquals(before + 1, fixed.size());
        boolean found = false;
        for (AlarmSchedule s : fixed) {
            // Any enabled 7:15 entry passes, wherever the new one falls in the list.
            found |= s.getHour() == 7 && s.getMinute() == 15 && s.isEnable();
        }
        assertTrue(found);
        String shown = ScreenPrinter.texts(row(list, 0).getRootView());
        assertTrue(shown, shown.contains("07:15"));
    }
}
