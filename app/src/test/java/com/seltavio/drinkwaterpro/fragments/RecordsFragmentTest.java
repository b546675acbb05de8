/*
 * Robolectric tests of the drink log. Records go straight into the database through store, the log
 * is opened through the navigation helper, and rows are read as text through ScreenPrinter, which
 * joins a row's texts with newlines. tap finds a row by its text, clicks it as the list would, and
 * returns the dialog it opens. The edit, retime and delete steps then drive that dialog.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.ScreenPrinter;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.DrinkRecord;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The drink log lists drinks by day with day totals; a drink is edited, retimed or deleted there. */
@RunWith(RobolectricTestRunner.class)
public class RecordsFragmentTest {

    private SplashActivity activity;

    /**
     * Each stored drink uses ounces and the same cup image; date and time are strings in the forms
     * the tests pass in.
     */
    private void store(String date, String time, double ounces) {
        DrinkRecord record = new DrinkRecord();
        record.setDate(date);
        record.setTime(time);
        record.setCapacity(ounces);
        record.setUnit("OZ");
        record.setImage("cup1");
        WaterDBManager.getInstance().insertDrinkRecord(activity, record);
    }

    private ListView log() {
        return (ListView) activity.findViewById(R.id.record_list);
    }

    private String shown() {
        return ScreenPrinter.texts(log());
    }

    /** Taps the first row showing text and returns the dialog it opens. */
    private Dialog tap(String text) {
        ListView list = log();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (ScreenPrinter.texts(row).contains(text)) {
                // getChildAt indexes only the rows on screen, so the first visible position is
                // added to get the adapter position the click listener expects.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return MainScreen.latestDialog();
            }
        }
        throw new AssertionError(text + " not in " + shown());
    }

    @Test
    public void editRetimeAndDeleteFromTheLog() {
        activity = MainScreen.start();
        Preferences.getInstance(activity).set24HourClock(true);
        // Two cups make today's 18 oz total, 9 oz each, as the later "9 oz" row shows.
        MainScreen.addCups(activity, 2);
        // The date comes from the stored current date rather than the system clock, so the 10 oz
        // drink falls on the day before the app's today and gets its own day group.
        String yesterday = DateFormatUtil.getPreviousDate(activity, Preferences.getInstance(activity).getCurrentDate());
        store(yesterday, "20:00", 10);
        MainScreen.open(activity, R.id.nav_log);
        String total = activity.getString(R.string.total);
        String oz = " " + activity.getString(R.string.oz);
        assertTrue(shown(), shown().contains(total + "18" + oz));
        assertTrue(shown(), shown().contains(DateFormatUtil.formatDateByLocale(activity, yesterday) + "\n" + total + "10" + oz + "\n10" + oz + "\n20:00"));

        Dialog editor = tap("20:00");
        MainScreen.type(editor, R.id.capacity_edit_layout, "6");
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(), shown().contains(total + "6" + oz + "\n6" + oz + "\n20:00"));

        // The time field opens a picker; the first positive press confirms 07:30 and the second
        // saves the editor.
        tap("20:00").findViewById(R.id.time_textView).performClick();
        MainScreen.setTime((AlertDialog) MainScreen.latestDialog(), 7, 30);
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(), shown().contains(total + "6" + oz + "\n6" + oz + "\n07:30"));

        // Deleting one of today's two 9 oz drinks leaves today at 9 oz and cuts three records to
        // two.
        tap("9" + oz).findViewById(R.id.btn_delete).performClick();
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);   // "Are you sure?"
        assertTrue(shown(), shown().contains(total + "9" + oz + "\n9" + oz));
        assertEquals(2, WaterDBManager.getInstance().getDrinkRecordCount(activity));
    }

    @Test
    public void morePagesLoadFromTheFooter() {
        activity = MainScreen.start();
        for (int i = 0; i < 302; i++) {
            // This gives 302 distinct days: i / 28 picks the month and i % 28 the day, so i = 301
            // is month 11, day 22.
            store(String.format("2025-%02d-%02d", 1 + i / 28, 1 + i % 28), "08:00", 10);
        }
        MainScreen.open(activity, R.id.nav_log);
        ListView list = log();
        // The last adapter position is the footer; the checks after the click read this same view.
        View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // The first page holds 300 days: 300 × 2 rows plus header and footer makes 602.
        assertEquals(300 * 2 + 2, list.getCount());   // day row and drink row each, header and footer

        footer.performClick();
        Fresh.settle();
        // After the footer click all 302 days are listed, 606 rows, and the footer is hidden.
        assertEquals(302 * 2 + 2, list.getCount());
        assertEquals(View.GONE, footer.getVisibility());
    }
}
