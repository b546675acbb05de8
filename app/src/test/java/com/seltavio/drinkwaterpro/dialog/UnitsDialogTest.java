/*
 * Switches units from the weight dialog's neutral "Change unit" button, and from the target's
 * total dialog, then reads what follows. The main-screen target, cup cells, stored cups, the saved
 * weight and the last-cup value are all checked. OK in the units dialog returns to the dialog that
 * opened it, shown in the new units. A round trip back to ounces must give the logged drinks their
 * original values again.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.fragments.MainScreen;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.settings.SettingsTestSupport;
import com.seltavio.drinkwaterpro.settings.UnitAndFomatSettingActivity;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Units switched from the weight dialog's "Change unit"; weight, target, cups and logged drinks follow. */
@RunWith(RobolectricTestRunner.class)
public class UnitsDialogTest {

    @Test
    public void kgAndMlConvertWeightTargetCupsAndDrinks() {
        SplashActivity activity = MainScreen.start();
        // Two cups of 9 oz each make the 18 oz shown.
        MainScreen.addCups(activity, 2);
        assertEquals("18/72.5" + activity.getString(R.string.oz), MainScreen.target(activity));
        shadowOf(activity).clickMenuItem(R.id.update_weight);
        // The weight dialog's neutral button opens the units dialog, which press returns.
        UnitsDialog units = (UnitsDialog) MainScreen.press(DialogInterface.BUTTON_NEUTRAL);
        units.findViewById(R.id.weightImageKg).performClick();
        units.findViewById(R.id.CapacityImageML).performClick();

        // OK leads back to the weight dialog, now in kg.
        AlertDialog weight = MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(weight instanceof WeightDialog);
        assertEquals("65.0", MainScreen.input(weight, R.id.weight_input_layout));
        assertEquals(activity.getString(R.string.kg), ((TextView) weight.findViewById(R.id.weightUnit)).getText());
        // 18 oz is about 532 ml and the 72.5 oz target is 2145 ml.
        assertEquals("532/2145" + activity.getString(R.string.ml), MainScreen.target(activity));
        // The 9 oz drink in cell 1 reads 266.2 ml.
        assertEquals("266.2 " + activity.getString(R.string.ml), capacity(activity, 1));
        Cup first = WaterDBManager.getInstance().getCupById(activity, "1");
        // The stored preset cup 1 reads 300 ML after the switch.
        assertEquals(300.0, first.getCapacity(), 0.001);
        assertEquals("ML", first.getUnit());

        // Back to ounces: the drinks read as logged.
        MainScreen.press(DialogInterface.BUTTON_NEUTRAL).findViewById(R.id.CapacityImageOZ).performClick();
        // OK here returns to the weight dialog with the capacity unit back in ounces.
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(MainScreen.target(activity), MainScreen.target(activity).startsWith("18/"));
        // The cell shows 9 oz again, the amount first logged, not a value rounded from ml.
        assertEquals("9 " + activity.getString(R.string.oz), capacity(activity, 1));
    }

    @Test
    public void theLastCupComesBackAfterSwitchingToMlHereAndToOuncesInSettings() {
        SplashActivity activity = MainScreen.start();
        MainScreen.addCups(activity, 1);
        Preferences prefs = Preferences.getInstance(activity);
        // The last cup's value is taken in ounces before any switch.
        double lastCup = Double.valueOf(prefs.getUserLastWaterInfo());
        shadowOf(activity).clickMenuItem(R.id.update_weight);
        MainScreen.press(DialogInterface.BUTTON_NEUTRAL).findViewById(R.id.CapacityImageML).performClick();
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);

        UnitAndFomatSettingActivity settings = Robolectric.buildActivity(UnitAndFomatSettingActivity.class).setup().get();
        // Row 0 of the second settings list switches the water unit back to ounces from the
        // settings screen.
        SettingsTestSupport.tap((RecyclerView) settings.findViewById(R.id.setting_list2), 0);
        assertEquals("OZ", prefs.getUserWaterUnit());
        // After ml and back, the last cup matches its first value to within 1.
        assertEquals(lastCup, Double.valueOf(prefs.getUserLastWaterInfo()), 1);
    }

    /**
     * Reads the capacity label of a main-screen cup cell.
     */
    private static String capacity(SplashActivity activity, int cell) {
        return ((TextView) MainScreen.cupCell(activity, cell).findViewById(R.id.cup_capacity)).getText().toString();
    }

    @Test
    public void fromTheTargetTotalItReturnsThereAndConvertsOnlyOnAChange() {
        SplashActivity activity = MainScreen.start();
        MainScreen.day(activity).getView().findViewById(R.id.progress_layout).performClick();
        MainScreen.latestDialog().findViewById(R.id.total_layout).performClick();
        AlertDialog capacity = (AlertDialog) MainScreen.latestDialog();
        MainScreen.type(capacity, R.id.capacity_edit_layout, "80");

        // In the capacity dialog, the negative button is "Change unit"; the units dialog opens
        // with no change made.
        MainScreen.press(DialogInterface.BUTTON_NEGATIVE);                     // Change unit, nothing changed
        capacity = MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(capacity instanceof CapacityDialog);
        assertEquals("80", MainScreen.input(capacity, R.id.capacity_edit_layout));
        // With no change, nothing is converted: the weight stays 143.3 lbs and cup 1 stays 9 oz.
        assertEquals("143.3", Preferences.getInstance(activity).getWeight2());
        assertEquals(9.0, WaterDBManager.getInstance().getCupById(activity, "1").getCapacity(), 0.001);

        MainScreen.press(DialogInterface.BUTTON_NEGATIVE).findViewById(R.id.CapacityImageML).performClick();
        capacity = MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        // The typed 80 oz, still unsaved, converts to about 2366 ml.
        assertEquals("2366", MainScreen.input(capacity, R.id.capacity_edit_layout));
        assertEquals(activity.getString(R.string.ml), ((TextView) capacity.findViewById(R.id.capacity_unit)).getText());
    }
}
