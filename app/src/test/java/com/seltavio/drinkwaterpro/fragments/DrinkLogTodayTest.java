/*
 * Robolectric tests of drinks logged for the current day: the add button, and the record editor
 * opened from a cell of the cup grid. The editor changes a drink's amount with a slider or typed
 * text, changes its time through a time picker that reopens the editor, and copies or deletes the
 * drink. Results are read in two places: the drink target text and the database rows for
 * Preferences' current date, rendered as "capacity@time". The delete-all flow asks for
 * confirmation before it empties the day.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.dialog.DrinkTargetDialog;
import com.seltavio.drinkwaterpro.dialog.RecordEditorDialog;
import com.seltavio.drinkwaterpro.dialog.SimpleTimePickerDialog;
import com.seltavio.drinkwaterpro.model.DrinkRecord;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.Assume;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.seltavio.drinkwaterpro.fragments.MainScreen.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DrinkLogTodayTest {

    @After
    public void settle() {
        Fresh.joinWorkers();
    }

    static List<String> records(SplashActivity main) {
        List<String> out = new ArrayList<>();
        List<DrinkRecord> rows = WaterDBManager.getInstance().getDrinkRecordsByDate(main, Preferences.getInstance(main).getCurrentDate());
        // A null result from the database is treated as no records.
        for (DrinkRecord r : rows == null ? new ArrayList<DrinkRecord>() : rows) {
            out.add(r.getCapacity() + "@" + r.getTime());
        }
        return out;
    }

    static RecordEditorDialog openRecord(SplashActivity main, int index) {
        // A record's grid cell opens its editor; index counts records in grid order.
        click(cupCell(main, index));
        return (RecordEditorDialog) latestDialog();
    }

    @Test
    public void addButtonLogsTheDefaultCup() {
        SplashActivity main = startWithOneCup();
        assertEquals("9/72.5oz", target(main));
        assertEquals("9 oz", ((TextView) cupCell(main, 0).findViewById(R.id.cup_capacity)).getText().toString());
        // startWithOneCup has already logged one 9 oz drink.
        assertEquals(1, records(main).size());
        click(main.findViewById(R.id.add_cup));
        assertEquals("18/72.5oz", target(main));
    }

    @Test
    public void loggedDrinkIsEditedRetimedDuplicatedAndDeleted() {
        SplashActivity main = startWithOneCup();
        // Amount: the slider's second stop is half the cup.
        RecordEditorDialog editor = openRecord(main, 0);
        ((SeekBar) editor.findViewById(R.id.capacity_seekbar)).setProgress(2);
        press(DialogInterface.BUTTON_POSITIVE);
        // Half of 9 oz is 4.5.
        assertEquals("4.5/72.5oz", target(main));

        // Time: the picker reopens the editor, whose OK stores the new time.
        editor = openRecord(main, 0);
        click(editor.findViewById(R.id.time_textView));
        SimpleTimePickerDialog picker = (SimpleTimePickerDialog) latestDialog();
        setTime(picker, 0, 5);
        press(DialogInterface.BUTTON_POSITIVE);
        editor = (RecordEditorDialog) latestDialog();
        assertEquals("12:05 AM", ((TextView) editor.findViewById(R.id.time_textView)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[4.5@00:05]", records(main).toString());

        // Duplicate: a copy stamped now.
        click(openRecord(main, 0).findViewById(R.id.btn_copy));
        // The copy adds another 4.5 oz: 4.5 + 4.5 = 9.
        assertEquals("9/72.5oz", target(main));
        assertEquals(2, records(main).size());

        // Delete: the first record goes.
        click(openRecord(main, 0).findViewById(R.id.btn_delete));
        assertEquals("4.5/72.5oz", target(main));
        // The record at index 0 was the retimed one; the copy stamped now remains.
        assertFalse(records(main).contains("4.5@00:05"));
    }

    @Test
    public void editorRefusesBadAmountsAndCancelRestoresTheRecord() {
        SplashActivity main = startWithOneCup();
        List<String> before = records(main);
        RecordEditorDialog editor = openRecord(main, 0);
        String loggedAt = ((TextView) editor.findViewById(R.id.time_textView)).getText().toString();
        TextInputLayout amount = (TextInputLayout) editor.findViewById(R.id.capacity_edit_layout);
        amount.getEditText().setText("0");
        // The OK button is disabled as long as the amount is invalid.
        assertFalse(editor.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(main.getString(R.string.number_invalid), amount.getError().toString());
        amount.getEditText().setText("600");
        // 600 oz is over the limit, so OK stays disabled.
        assertFalse(editor.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        amount.getEditText().setText("3");
        assertTrue(editor.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The time picker carries the typed amount back to the editor; Cancel there drops both.
        click(editor.findViewById(R.id.time_textView));
        SimpleTimePickerDialog picker = (SimpleTimePickerDialog) latestDialog();
        setTime(picker, 0, 5);
        press(DialogInterface.BUTTON_POSITIVE);
        editor = (RecordEditorDialog) latestDialog();
        // The typed 3 survives the round trip through the picker.
        assertEquals("3", ((TextInputLayout) editor.findViewById(R.id.capacity_edit_layout)).getEditText().getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancel keeps neither the new amount nor the new time.
        assertEquals(before, records(main));
        assertEquals("9/72.5oz", target(main));
        editor = openRecord(main, 0);
        assertEquals(loggedAt, ((TextView) editor.findViewById(R.id.time_textView)).getText().toString());
        assertEquals("9", ((TextInputLayout) editor.findViewById(R.id.capacity_edit_layout)).getEditText().getText().toString());

        // A drink of today cannot be moved past the current time.
        click(editor.findViewById(R.id.time_textView));
        picker = (SimpleTimePickerDialog) latestDialog();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // At hour 23, hour + 1 would be 24, past the picker's range, so the test is skipped.
        Assume.assumeTrue(hour < 23);
        setTime(picker, hour + 1, 0);
        // A time later than now disables OK and shows the tip.
        assertFalse(picker.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertTrue(picker.findViewById(R.id.tip).isShown());
    }

    @Test
    public void deleteAllAsksThenEmptiesTheShownDay() {
        SplashActivity main = startWithOneCup();
        // Two records now: the first 9 oz plus this one.
        click(main.findViewById(R.id.add_cup));
        click(main.findViewById(R.id.progress_layout));
        DrinkTargetDialog targetDialog = (DrinkTargetDialog) latestDialog();
        click(targetDialog.findViewById(R.id.delete_all));
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertEquals(main.getString(R.string.areyousure), ((TextView) confirm.findViewById(R.id.alertTitle)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Declining the confirmation deletes nothing.
        assertEquals(2, records(main).size());

        click(main.findViewById(R.id.progress_layout));
        click(latestDialog().findViewById(R.id.delete_all));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, records(main).size());
        assertEquals("0/72.5oz", target(main));
        // The stored cup count is reset to 0 as well.
        assertEquals(0, Preferences.getInstance(main).getCupCount());
    }
}
