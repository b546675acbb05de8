/*
 * Drives the daily-target dialog that opens from the progress bar on the main screen. Each test
 * taps rows that open sub-dialogs (hot weather, sports, adjustment, total), confirms them, and
 * reads the figures the target dialog shows after they return. The first test checks that OK
 * stores the target. The others check how a fractional adjustment is parsed and that cancel throws
 * away edits.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.TextView;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.fragments.MainScreen;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The daily target from the progress bar: total, adjustment, hot weather, exercise. */
@RunWith(RobolectricTestRunner.class)
public class DrinkTargetTest {

    /**
     * Set by each test through MainScreen.start before any helper is used.
     */
    private SplashActivity activity;

    /**
     * Tapping the progress layout opens the target dialog, which then becomes the latest dialog.
     */
    private DrinkTargetDialog openTarget() {
        MainScreen.day(activity).getView().findViewById(R.id.progress_layout).performClick();
        return (DrinkTargetDialog) MainScreen.latestDialog();
    }

    /** Taps a row of the target dialog and returns the dialog it opens. */
    private Dialog row(int rowId) {
        // The row is looked up on the latest dialog, so this must be called while the target
        // dialog is on top.
        MainScreen.latestDialog().findViewById(rowId).performClick();
        return MainScreen.latestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void subDialogsBuildTheTargetThatOkStores() {
        activity = MainScreen.start();
        // The default of 72.5 oz is the guide's 65 kg at 33 ml a kg, 2145 ml.
        assertEquals("72.5 oz", text(openTarget(), R.id.total_water));

        Dialog hot = row(R.id.hot_layout);
        hot.findViewById(R.id.level4_layout).performClick();
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("+14.5 oz", text(MainScreen.latestDialog(), R.id.hot_day_water));

        Dialog sports = row(R.id.sports_layout);
        sports.findViewById(R.id.level2_layout).performClick();
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("+7.3 oz", text(MainScreen.latestDialog(), R.id.sports_water));

        Dialog adjustment = row(R.id.adjustment_layout);
        adjustment.findViewById(R.id.negtive_btn).performClick();
        MainScreen.type(adjustment, R.id.adjustment_edit_layout, "4.3");
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        // 72.5 + 14.5 + 7.3 − 4.3 = 90 oz.
        assertEquals("90 oz", text(MainScreen.latestDialog(), R.id.total_water));

        Dialog capacity = row(R.id.total_layout);
        MainScreen.type(capacity, R.id.capacity_edit_layout, "100");
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        DrinkTargetDialog target = (DrinkTargetDialog) MainScreen.latestDialog();
        assertEquals("100 oz", text(target, R.id.total_water));
        // A typed total of 100 turns the adjustment into the remainder: 100 − 72.5 − 14.5 − 7.3 =
        // 5.7.
        assertEquals("+5.7 oz", text(target, R.id.adjustment_water));

        target.findViewById(R.id.btn_ok).performClick();
        Fresh.settle();
        assertEquals("0/100" + activity.getString(R.string.oz), MainScreen.target(activity));
        Preferences prefs = Preferences.getInstance(activity);
        // The target is stored in ml: 100 oz is about 2957 ml, checked to within 1.
        assertEquals(2957, prefs.getWeightForDate(prefs.getCurrentDate()).getCapacity(), 1);
    }

    @Test
    public void adjustmentTypedWithALeadingDotIsAFraction() {
        // ".5" adds half an ounce, not five.
        activity = MainScreen.start();
        openTarget();
        Dialog adjustment = row(R.id.adjustment_layout);
        MainScreen.type(adjustment, R.id.adjustment_edit_layout, ".5");
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        // 72.5 + 0.5 = 73 oz.
        assertEquals("73 oz", text(MainScreen.latestDialog(), R.id.total_water));
    }

    @Test
    public void hotBoxTogglesAtOnceAndCancelDropsTheEdits() {
        activity = MainScreen.start();
        openTarget();
        Dialog hot = row(R.id.hot_layout);
        hot.findViewById(R.id.level4_layout).performClick();
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        DrinkTargetDialog target = (DrinkTargetDialog) MainScreen.latestDialog();
        CheckBox hotBox = target.findViewById(R.id.checkbox_hot_day);
        assertTrue(hotBox.isChecked());
        // Unchecking drops the hot-day amount at once, with no confirm, and the total falls back
        // to 72.5.
        hotBox.performClick();
        assertEquals("+0 oz", text(target, R.id.hot_day_water));
        assertEquals("72.5 oz", text(target, R.id.total_water));
        hotBox.performClick();
        // Checking again restores the level-4 amount: 72.5 + 14.5 = 87.
        assertEquals("87 oz", text(target, R.id.total_water));

        // Dark on the dialog's white card.
        assertTrue(Color.luminance(((TextView) target.findViewById(R.id.btn_cancel)).getCurrentTextColor()) < 0.5f);
        target.findViewById(R.id.btn_cancel).performClick();
        Fresh.settle();
        // After cancel, the main screen keeps the old 72.5 target.
        assertEquals("0/72.5" + activity.getString(R.string.oz), MainScreen.target(activity));
        // Reopening the dialog shows 72.5, so the hot-day edit was not kept anywhere.
        assertEquals("72.5 oz", text(openTarget(), R.id.total_water));
    }
}
