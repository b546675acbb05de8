/*
 * Robolectric tests of the first-start guide: units, body weight and the waking day. pickTime
 * opens a time field's picker, sets it, confirms, and idles the main looper so posted updates run;
 * savedDay formats the first saved schedule as HH:MM-HH:MM. Picks are saved as they are made, so
 * the tests read the stored day before finishing. They then finish the guide through OK or Skip
 * and check the main screen's target.
 */
package com.seltavio.drinkwaterpro.guide;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.fragments.MainScreen;
import com.seltavio.drinkwaterpro.model.RangeSchedule;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * Runs after every test to join worker threads through Fresh before the next test starts.
     */
    @After
    public void settle() {
        Fresh.joinWorkers();
    }

    private static void pickTime(GuideActivity guide, int viewId, int hour, int minute) {
        guide.findViewById(viewId).performClick();
        AlertDialog picker = (AlertDialog) MainScreen.latestDialog();
        MainScreen.setTime(picker, hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String savedDay(Preferences prefs) {
        // The first schedule is cast to RangeSchedule; 7:30 to 22:00 formats as "07:30-22:00".
        RangeSchedule day = (RangeSchedule) prefs.getTimeSchedules().getSchedules().get(0);
        return String.format("%02d:%02d-%02d:%02d", day.getStartHour(), day.getStartMinute(), day.getEndHour(), day.getEndMinute());
    }

    private static EditText weightField(GuideActivity guide) {
        return ((TextInputLayout) guide.findViewById(R.id.weight_text_input_layout)).getEditText();
    }

    @Test
    public void okSavesUnitsWeightAndDayAndTheMainScreenShowsTheTarget() {
        GuideActivity guide = MainScreen.openGuide();
        guide.findViewById(R.id.CapacityImageML).performClick();
        // Millilitres for water and kilograms for weight, then a weight of 80 kg.
        guide.findViewById(R.id.weightImageKg).performClick();
        weightField(guide).setText("80");
        pickTime(guide, R.id.guide_start_time, 7, 30);
        // 12-hour clock: a bedtime of 10:00 after a 7:30 wake-up is taken as pm.
        pickTime(guide, R.id.guide_end_time, 10, 0);
        assertTrue(guide.findViewById(R.id.pm_textview).isSelected());

        SplashActivity main = MainScreen.finishGuide(guide, R.id.ok_button);
        // 2640 ml for 80 kg is 33 ml per kilogram.
        assertEquals("0/2640ml", MainScreen.target(main));
        Preferences prefs = Preferences.getInstance(main);
        assertEquals("07:30-22:00", savedDay(prefs));
        assertEquals("KG", prefs.getWeightUnit());
        assertFalse(prefs.isFirstBoot());
    }

    @Test
    public void anAfternoonWakeUpAfterAPmBedtimeAsksBeforeSaving() {
        GuideActivity guide = MainScreen.openGuide();
        pickTime(guide, R.id.guide_start_time, 7, 30);
        pickTime(guide, R.id.guide_end_time, 10, 0);
        // A 14:00 wake-up leaves the picked 10:00 bedtime before it: the guide asks instead of saving 14:00-10:00.
        pickTime(guide, R.id.guide_start_time, 14, 0);
        // The stored day is still the earlier one while the night dialog waits for an answer.
        assertEquals("07:30-22:00", savedDay(Preferences.getInstance(guide)));
        AlertDialog night = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(guide.getString(R.string.night_notify_tip),
                ((TextView) night.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void weightOutsideOneTo500KgKeepsTheGuideOpen() {
        GuideActivity guide = MainScreen.openGuide();
        TextInputLayout layout = (TextInputLayout) guide.findViewById(R.id.weight_text_input_layout);
        guide.findViewById(R.id.weightImageKg).performClick();
        weightField(guide).setText("0");
        // 0 kg disables OK outright; 600 kg shows an error, and pressing OK starts nothing.
        assertFalse(guide.findViewById(R.id.ok_button).isEnabled());
        weightField(guide).setText("600");
        assertEquals(guide.getString(R.string.number_invalid), layout.getError().toString());
        guide.findViewById(R.id.ok_button).performClick();
        assertNull(shadowOf(guide).getNextStartedActivity());
        // 1000 lbs is 453.6 kg: allowed once the unit is lbs.
        guide.findViewById(R.id.weightImageLbs).performClick();
        weightField(guide).setText("1000");
        guide.findViewById(R.id.ok_button).performClick();
        // A started activity means the guide finished and saved LBS as the weight unit.
        assertNotNull(shadowOf(guide).getNextStartedActivity());
        assertEquals("LBS", Preferences.getInstance(guide).getWeightUnit());
    }

    @Test
    public void bedtimeBeforeWakeUpAsksAndSkipRestoresTheDefaultDay() {
        GuideActivity guide = MainScreen.openGuide();
        Preferences prefs = Preferences.getInstance(guide);
        // A bedtime of 9:00 before the 10:00 wake-up runs over night: the guide asks before saving it.
        pickTime(guide, R.id.guide_end_time, 9, 0);
        AlertDialog night = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(guide.getString(R.string.night_notify_tip),
                ((TextView) night.findViewById(android.R.id.message)).getText().toString());
        // Until the dialog is answered, the default day of 10:00 to 21:00 stays saved.
        assertEquals("10:00-21:00", savedDay(prefs));
        night.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming keeps the overnight day from 10:00 to 09:00.
        assertEquals("10:00-09:00", savedDay(prefs));

        SplashActivity main = MainScreen.finishGuide(guide, R.id.skip_button);
        // Skip puts the default day back and leaves the default target of 72.5 oz.
        assertEquals("10:00-21:00", savedDay(prefs));
        assertEquals("0/72.5oz", MainScreen.target(main));
    }
}
