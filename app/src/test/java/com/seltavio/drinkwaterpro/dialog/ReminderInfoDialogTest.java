/*
 * Opens the reminder info dialog from the bell cell in the first row of the cup grid, after one
 * cup has been logged and two reminder times stored for today. It checks the default auto mode and
 * the list sizing, which shows the last cup followed by the stored times. Choosing "turn off
 * today" must stop reminders without changing the saved mode. The negative button leads to the
 * notification settings screen.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.fragments.MainScreen;
import com.seltavio.drinkwaterpro.settings.NotificationSettingActivity;
import com.seltavio.drinkwaterpro.util.DensityUtil;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The bell after today's cups opens the reminder info: mode buttons, today's times, settings link. */
@RunWith(RobolectricTestRunner.class)
public class ReminderInfoDialogTest {

    @Test
    public void showsModeTimesAndLeadsToSettings() {
        SplashActivity activity = MainScreen.start();
        Preferences prefs = Preferences.getInstance(activity);
        // One logged cup places the bell next to it and gives the list its first row.
        MainScreen.addCups(activity, 1);
        String today = prefs.getCurrentDate();
        // ReminderList is comma-separated "date time" entries with seconds; both are for today, so
        // both are listed.
        prefs.setString("ReminderList", today + " 09:00:30," + today + " 13:30:00");
        // On a 24-hour clock the times read 09:00 and 13:30, with the seconds dropped.
        prefs.set24HourClock(true);
        // The cup grid's first row: the cup, then the reminder bell.
        ViewGroup grid = MainScreen.day(activity).getView().findViewById(R.id.cup_grid);
        ((ViewGroup) grid.getChildAt(0)).getChildAt(1).performClick();
        ReminderInfoDialog dialog = (ReminderInfoDialog) MainScreen.latestDialog();
        TextView mode = dialog.findViewById(R.id.reminder_name);
        assertEquals(activity.getString(R.string.auto_reminder), mode.getText().toString());
        assertTrue(dialog.findViewById(R.id.always_remind).isSelected());

        // First the last cup of today, then the stored reminder times, in a list as high as its rows.
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // Three rows (the last cup plus two reminders) at 58 dp each.
        assertEquals(3 * DensityUtil.dpToPx(activity, 58), list.getHeight());
        assertEquals(((View) list.getParent()).getWidth(), list.getWidth());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Row 0 is a cup item and has a different time view id from the reminder rows.
            rows.add(((TextView) list.getChildAt(i).findViewById(i == 0 ? R.id.cup_item_time : R.id.reminder_time)).getText().toString());
        }
        String lastCup = WaterDBManager.getInstance().getLastDrinkRecordOnDate(activity, today).getTime();
        assertEquals(Arrays.asList(lastCup, "09:00", "13:30"), rows);

        dialog.findViewById(R.id.mute_reminder_ahead).performClick();
        dialog.findViewById(R.id.turn_off_today).performClick();
        assertEquals(activity.getString(R.string.turn_off_reminder_today), mode.getText().toString());
        assertTrue(dialog.findViewById(R.id.turn_off_today).isSelected());
        assertFalse(prefs.isReminderOn());
        // Reminders are off, yet the stored mode is still 2.
        assertEquals(2, prefs.getReminderMode());   // off for today only: the lasting mode stays

        // Here the negative button is the settings link.
        MainScreen.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(NotificationSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
