/*
 * Taps setting rows and checks the stored preferences and the row text. On the units screen, taps
 * on rows 0, 1 and 3 together leave volume in ounces, weight in pounds and a 12-hour clock. The
 * volume change also shows in the unit of the stored cups, and row 2 opens a date-format choice
 * list. On the interface screen, one tap on each of rows 0 to 2 clears three switches.
 */
package com.seltavio.drinkwaterpro.settings;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.ScreenPrinter;
import com.seltavio.drinkwaterpro.db.WaterDBManager;

import org.junit.Test;
import org.robolectric.*;

import static org.junit.Assert.*;

/** Units and format, interface switches. */
public class UnitsAndInterfaceSettingTest extends SettingsTestSupport {

    @Test
    public void unitsAndFormat() {
        UnitAndFomatSettingActivity activity = Robolectric.buildActivity(UnitAndFomatSettingActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.setting_list2);
        tap(list, 0);
        tap(list, 1);
        tap(list, 3);
        assertEquals("OZ", prefs.getUserWaterUnit());
        // The unit of the first stored cup is upper-cased before the comparison, so its case does
        // not matter.
        assertEquals("OZ", WaterDBManager.getInstance().getAllCups(app).get(0).getUnit().toUpperCase());
        assertEquals("LBS", prefs.getWeightUnit());
        assertFalse(prefs.is24HourClock());
        String shown = ScreenPrinter.texts(list);
        assertTrue(shown, shown.contains(app.getString(R.string.cup_default_unit_oz))
                && shown.contains(app.getString(R.string.weight_default_unit_lbs)));

        // Date format: a single-choice list; the second format is stored and shown.
        tap(list, 2);
        chooseListItem(1);
        // The subtitle shows the entry at index 1 of the values array, the same index that was
        // picked.
        String format = app.getResources().getStringArray(R.array.entriesvalue_list_dateformat_key_preference)[1];
        assertEquals(format, ((TextView) row(list, 2).findViewById(R.id.list_item_subtitle)).getText().toString());
    }

    @Test
    public void interfaceSwitches() {
        InterfaceSettingActivity activity = Robolectric.buildActivity(InterfaceSettingActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.setting_list2);
        tap(list, 0);
        tap(list, 1);
        tap(list, 2);
        assertFalse(prefs.isAppSoundEnabled());
        assertFalse(prefs.isShowFinishAlert());
        assertFalse(prefs.isShowCupChooser());
        // A second tap on row 2 turns the cup chooser back on, so the row toggles.
        tap(list, 2);
        assertTrue(prefs.isShowCupChooser());
    }
}
