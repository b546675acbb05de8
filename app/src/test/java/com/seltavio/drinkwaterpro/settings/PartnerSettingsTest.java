/*
 * Checks rows 9 and 10 of the main settings list. Each opens its sync screen when the partner
 * package is installed and shows an install dialog when it is not. Packages are registered on the
 * shadow package manager before the settings screen is built and tapped. A sync screen is built
 * from the intent the settings row started, and its switches are read back through the
 * preferences.
 */
package com.seltavio.drinkwaterpro.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SettingActivity;
import com.seltavio.drinkwaterpro.util.Actions;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Google Fit settings, Samsung Health settings, and the install offer when either is missing. */
public class PartnerSettingsTest extends SettingsTestSupport {

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Builds a new settings screen on each call and returns the intent the tapped row started, or
     * null when it started nothing.
     */
    private Intent tapSettingsRow(int pos) {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        tap((RecyclerView) activity.findViewById(R.id.setting_list2), pos);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void googleFitSyncSwitch() {
        install(Actions.FitnessPackages.googleFitPackage);
        Intent open = tapSettingsRow(9);
        GoogleFitSettingActivity activity = Robolectric.buildActivity(GoogleFitSettingActivity.class, open).setup().get();
        RecyclerView list = activity.findViewById(R.id.setting_list2);
        tap(list, 1);
        // Idling the main looper runs anything the tap posted before the SyncWithFit flag is read.
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("SyncWithFit", false));
        // After row 2, isSyncToFit reads false. A second tap on row 1 then clears SyncWithFit, so
        // that row toggles.
        tap(list, 2);
        assertFalse(prefs.isSyncToFit());
        tap(list, 1);
        assertFalse(prefs.getBoolean("SyncWithFit", true));
    }

    @Test
    public void samsungHealthSyncSwitches() {
        install(Actions.FitnessPackages.sHealthPackage);
        Intent open = tapSettingsRow(10);
        SHealthSettingActivity activity = Robolectric.buildActivity(SHealthSettingActivity.class, open).setup().get();
        RecyclerView list = activity.findViewById(R.id.setting_list2);
        tap(list, 1);
        assertTrue(prefs.isSyncWithShealth());
        // Row 6 is checked against its value before the tap rather than a fixed value, so the
        // check holds whatever the write option starts as.
        boolean before = prefs.isWriteWaterToShealth();
        tap(list, 6);
        assertEquals(!before, prefs.isWriteWaterToShealth());
    }

    @Test
    public void missingPartnerAppOffersTheStore() {
        // Each entry holds the row position, the expected dialog message and the package the store
        // link must name. Neither package is installed in this test.
        for (Object[] partner : new Object[][]{{9, R.string.fitness_not_install, Actions.FitnessPackages.googleFitPackage},
                {10, R.string.shealth_not_install, Actions.FitnessPackages.sHealthPackage}}) {
            SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
            tap((RecyclerView) activity.findViewById(R.id.setting_list2), (Integer) partner[0]);
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
            assertEquals(app.getString((Integer) partner[1]),
                    shadowOf((android.app.AlertDialog) latestDialog()).getMessage().toString());
            press(DialogInterface.BUTTON_POSITIVE);
            // The positive button starts a market URI whose id query is the missing package.
            assertEquals("market://details?id=" + partner[2], shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }
}
