/*
 * Opens the weight dialog from the toolbar and saves a weight typed in pounds, the unit this
 * locale shows. Saving stores the weight in kg and recomputes the main-screen target. The save
 * button is enabled only while the typed weight, converted to kg, lies between 1 and 500. A day
 * picked in the dialog's date row gets the new weight, and today's weight is left untouched.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.fragments.MainScreen;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The toolbar's weight button updates the body weight; the daily target follows it. */
@RunWith(RobolectricTestRunner.class)
public class WeightDialogTest {

    private SplashActivity activity;
    private Preferences prefs;

    /**
     * Also sets the activity and prefs fields, so the tests call it first.
     */
    private WeightDialog open() {
        activity = MainScreen.start();
        prefs = Preferences.getInstance(activity);
        shadowOf(activity).clickMenuItem(R.id.update_weight);
        return (WeightDialog) MainScreen.latestDialog();
    }

    @Test
    public void newWeightIsStoredAndTheTargetRecomputed() {
        WeightDialog dialog = open();
        // The guide's default 65 kg, shown in the unit of this locale.
        assertEquals("143.3", MainScreen.input(dialog, R.id.weight_input_layout));
        assertEquals(activity.getString(R.string.lbs), ((TextView) dialog.findViewById(R.id.weightUnit)).getText());

        // 180 lbs is 81.65 kg.
        MainScreen.type(dialog, R.id.weight_input_layout, "180");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fresh.settle();
        assertFalse(dialog.isShowing());
        assertEquals(81.65, prefs.getWeightForDate(prefs.getCurrentDate()).getWeight(), 0.01);
        // 81.65 kg give 33 ml a kg: 2694 ml, 91.1 oz.
        assertEquals("0/91.1" + activity.getString(R.string.oz), MainScreen.target(activity));
    }

    @Test
    public void weightMustBeOneTo500KgAndAnotherDayKeepsToday() {
        WeightDialog dialog = open();
        // The button is looked up once and its enabled state is then checked after each input.
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        MainScreen.type(dialog, R.id.weight_input_layout, "1103");   // 500.3 kg
        assertFalse(save.isEnabled());
        assertEquals(activity.getString(R.string.number_invalid),
                ((TextInputLayout) dialog.findViewById(R.id.weight_input_layout)).getError());
        MainScreen.type(dialog, R.id.weight_input_layout, "1102");   // 499.9 kg
        assertTrue(save.isEnabled());
        MainScreen.type(dialog, R.id.weight_input_layout, "2.2");    // 0.998 kg
        assertFalse(save.isEnabled());

        // Yesterday picked in the date row: its weight is saved, today's stays.
        String yesterday = DateFormatUtil.getPreviousDate(activity, prefs.getCurrentDate());
        RecyclerView days = dialog.findViewById(R.id.weight_date_picker);
        // substring(8) of a yyyy-MM-dd date is the day of month, and parseInt drops a leading zero
        // so it matches a cell's last line.
        String day = "\n" + Integer.parseInt(yesterday.substring(8));
        for (int i = 0; i < days.getChildCount(); i++) {
            TextView cell = (TextView) days.getChildAt(i);
            if (cell.getText().toString().endsWith(day)) {
                cell.performClick();
            }
        }
        // 150 lbs is 68.04 kg.
        MainScreen.type(dialog, R.id.weight_input_layout, "150");
        save.performClick();
        Fresh.settle();
        assertEquals(68.04, prefs.getWeightForDate(yesterday).getWeight(), 0.01);
        assertEquals(65.0, prefs.getWeightForDate(prefs.getCurrentDate()).getWeight(), 0.01);
    }
}
