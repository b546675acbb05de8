/*
 * Backs up and restores the app's data through the real backup agent under Robolectric, with
 * NativeFileBackupHelper standing in for the platform's native file helper. A water unit and one
 * drink are stored first, and onBackup writes them as entities into a BackupDataOutput. The
 * database and preferences file are then deleted. The entities captured by the output's shadow are
 * replayed into onRestore, and the drink count and the preferences XML show that both came back.
 */
package com.seltavio.drinkwaterpro.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.seltavio.common.AutoBackupRestoreTest;
import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

import java.io.File;
import java.nio.file.Files;

/** B8: the Android backup agent saves the preferences and Water.db and puts them back on restore. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeFileBackupHelper.class)
public class WaterBackupAgentTest {

    @Test
    public void backupAgentRestoresDatabaseAndPreferences() throws Exception {
        Context context = Fresh.app();
        Preferences.getInstance(context).setUserWaterUnit("OZ");
        AutoBackupRestoreTest.drink(context, "09:30");
        WaterBackupAgent agent = BackupAgentController.of(new WaterBackupAgent()).create().get();
        // onBackup and onRestore both take a writable new-state descriptor, so one file in the
        // cache directory serves as the state for both calls.
        ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(context.getCacheDir(), "backup.state"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // A null old state means there is no earlier backup to compare against.
        agent.onBackup(null, out, state);

        // A new phone: no database and no settings until the backup is restored.
        WaterDBManager.getInstance().closeDb();
        // The database is closed just before this, so the count at the end has to come from a
        // database reopened after the restore, not from an open connection to the deleted file.
        assertTrue(context.getDatabasePath("Water.db").delete());
        File prefs = new File(context.getDataDir(), "shared_prefs/finalConstant.xml");
        assertTrue(prefs.delete());
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        // The entities onBackup wrote are copied, in the order they were written, into a restore
        // input.
        for (BackupDataEntity e : ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities()) input.addEntity(e);
        // Version code 1 is passed as the app version of the backup.
        agent.onRestore(input.build(), 1, state);

        assertEquals(1, WaterDBManager.getInstance().getDrinkRecordCount(context));
        // ">OZ<" matches the element text in the restored XML, which is the unit set at the start.
        assertTrue(new String(Files.readAllBytes(prefs.toPath())).contains(">OZ<"));
    }
}
