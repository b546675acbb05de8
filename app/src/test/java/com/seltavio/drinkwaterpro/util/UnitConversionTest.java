/*
 * Checks how weight and volume units are kept and converted. Weights are stored in kilograms and
 * shown in the chosen unit, and UnitsDialog converts the stored weight and every cup when OK is
 * pressed with a new choice. The choose helper drives the dialog as a user would. The second test
 * switches to pounds and ounces and back, to check that values return to where they started.
 */
package com.seltavio.drinkwaterpro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioButton;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.dialog.UnitsDialog;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.model.WeightRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Weight and volume unit rules as Preferences and UnitsDialog apply them. */
@RunWith(RobolectricTestRunner.class)
public class UnitConversionTest {
    private Preferences prefs;
    private android.content.Context app;

    @Before
    public void setUp() throws Exception {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = Preferences.getInstance(app);
    }

    @Test
    public void weightForADayIsKeptInKgAndShownInTheUsersUnit() {
        // The unit is set to pounds first, yet the record saved below must still be in kilograms.
        prefs.setWeightUnit("LBS");
        String today = prefs.getCurrentDate();
        // No weight stored yet: the 65 kg default is recorded, the setting is shown in lbs.
        prefs.saveWeightForDate(today);
        WeightRecord record = WaterDBManager.getInstance().getWeightsByDate(app, today).get(0);
        assertEquals("KG", record.getUnit());
        assertEquals(65, record.getWeight(), 1e-9);
        assertEquals(2145, record.getCapacity(), 1e-9);
        // 65 kg shows as 143.3 lbs, rounded to one decimal.
        assertEquals("143.3", prefs.getWeight2());
        assertEquals("2145", prefs.getUserWaterYield());

        // Another day takes the closest weight, again shown in lbs.
        prefs.setWeightUnit("KG");
        prefs.setWeight("80");
        String tomorrow = DateFormatUtil.getNextDate(app, today);
        prefs.setWeightUnit("LBS");
        // The new day takes the closest stored record, today's 65 kg, not the 80 just set, so both
        // the shown weight and the stored row stay at 65 kg.
        prefs.saveWeightForDate(tomorrow);
        assertEquals("143.3", prefs.getWeight2());
        assertEquals(65, WaterDBManager.getInstance().getWeightsByDate(app, tomorrow).get(0).getWeight(), 1e-9);
    }

    @Test
    public void unitsDialogConvertsWeightsOnceAndCupsWithoutDrift() {
        prefs.setFirstBoot(false);
        prefs.setWeight("70");
        prefs.setInputWeight("70");
        Cup custom = new Cup();
        custom.setCapacity(250);
        custom.setUnit("ML");
        custom.setImage("cup3");
        // A set-up activity hosts the dialog and is the context for the cup table.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WaterDBManager.getInstance().insertCup(activity, custom);

        // An array holds the count so the anonymous listener can increment it; it records how many
        // times onUnitsChanged ran.
        final int[] changed = {0};
        choose(activity, R.id.weightImageLbs, R.id.CapacityImageOZ, changed);
        assertEquals(1, changed[0]);
        assertEquals("LBS", prefs.getWeightUnit());
        // 70 kg shows as 154.3 lbs, and the input weight is converted to the same value.
        assertEquals("154.3", prefs.getWeight2());
        assertEquals("154.3", NumberFormatter.formatOneDecimal(prefs.getInputWeight()));
        assertTrue(prefs.isShowInputValue());
        List<Cup> cups = WaterDBManager.getInstance().getAllCups(activity);
        assertEquals("OZ", cups.get(0).getUnit());
        // The first cup ends at 9 oz, and the added 250 ml cup becomes 8.4535 oz, which is 250 /
        // 29.5735.
        assertEquals(9.0, cups.get(0).getCapacity(), 0);
        Cup converted = cups.get(cups.size() - 1);
        assertEquals(8.4535, converted.getCapacity(), 1e-4);

        // OK without a change converts nothing a second time.
        choose(activity, R.id.weightImageLbs, R.id.CapacityImageOZ, changed);
        assertEquals("154.3", prefs.getWeight2());
        assertEquals(9.0, WaterDBManager.getInstance().getAllCups(activity).get(0).getCapacity(), 0);

        choose(activity, R.id.weightImageKg, R.id.CapacityImageML, changed);
        // Back in kilograms, the weight reads 70 again and the first cup 300 ml.
        assertEquals("70", prefs.getWeight2());
        cups = WaterDBManager.getInstance().getAllCups(activity);
        assertEquals(300.0, cups.get(0).getCapacity(), 0);
        assertEquals("ML", cups.get(cups.size() - 1).getUnit());
        // The custom cup returns to 250 ml within 0.001, so the two conversions do not drift.
        assertEquals(250.0, cups.get(cups.size() - 1).getCapacity(), 1e-3);
    }

    /**
     * Shows a new dialog, checks the two radio buttons and presses OK. It then idles the main
     * looper so that work posted by the click runs before the caller asserts.
     */
    private static void choose(AppCompatActivity activity, int weightRadio, int waterRadio, final int[] changed) {
        UnitsDialog dialog = new UnitsDialog(activity, new UnitsDialog.UnitsDialogListener() {
            @Override
            public void onUnitsChanged() {
                changed[0]++;
            }
        });
        // The dialog's radio buttons and OK button are looked up only after show, once they exist.
        dialog.show();
        ((RadioButton) dialog.findViewById(weightRadio)).setChecked(true);
        ((RadioButton) dialog.findViewById(waterRadio)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
