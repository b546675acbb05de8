/*
 * Runs backup, restore and clear-all on the data settings screen against a local storage folder
 * and against Drive and Dropbox folders named by system properties. Each test starts with one
 * drink record inserted before the screen opens. After clearAll empties the records, a working
 * restore shows as the count returning to 1. Rows are tapped by position, the destination is
 * chosen by clicking a view in the dialog that appears, and each step is waited on through its
 * expected toast.
 */
package com.seltavio.drinkwaterpro.settings;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.db.CupTypeDbHelper;
import com.seltavio.drinkwaterpro.db.DrinkWaterDbHelper;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.db.WeightDbHelper;
import com.seltavio.drinkwaterpro.model.DrinkRecord;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** Backup, restore and clear: local file, Google Drive, Dropbox (stand-ins on temp folders). */
public class DataSettingTest extends SettingsTestSupport {

    /**
     * These rules manage the drive.dir and dropbox.dir properties, which the Drive and Dropbox
     * checks later read back through System.getProperty.
     */
    @Rule
    public final Fresh.Property drive = new Fresh.Property("drive.dir");
    @Rule
    public final Fresh.Property dropbox = new Fresh.Property("dropbox.dir");

    private ActivityController<DataSettingActivity> controller;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        drive.folder();
        dropbox.folder();
        // The legacy-restore test calls Fresh.storage again and uses the File it returns as the
        // folder to place old database files in.
        Fresh.storage();
        // A single 250 ML record for today is the baseline that every restore must bring back.
        DrinkRecord drink = new DrinkRecord();
        drink.setDate(prefs.getCurrentDate());
        drink.setTime("10:00");
        drink.setCapacity(250);
        drink.setUnit("ML");
        drink.setImage("cup1");
        WaterDBManager.getInstance().insertDrinkRecord(app, drink);
        // The screen is opened after the insert, so it starts with one record present.
        controller = Robolectric.buildActivity(DataSettingActivity.class).setup();
        list = controller.get().findViewById(R.id.setting_list2);
    }

    private int drinks() {
        return WaterDBManager.getInstance().getDrinkRecordCount(app);
    }

    /**
     * Row 2 clears everything; the confirm must show the clear toast and leave zero drinks, so any
     * later count of 1 can only come from a restore.
     */
    private void clearAll() {
        tap(list, 2);
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.clear_all_record_toast)));
        assertEquals(0, drinks());
    }

    /** Row 0 backs up, row 1 restores; the dialog's view picks where to. */
    private void run(int row, int target) {
        tap(list, row);
        latestDialog().findViewById(target).performClick();
    }

    @Test
    public void localBackupClearAndRestore() throws Exception {
        run(0, R.id.local_storage);
        // The next step clears only after the backup toast, so the backup already holds the record
        // that clearAll then removes.
        Fresh.awaitToast(app, R.string.backup_toast);
        clearAll();
        run(1, R.id.local_storage);
        Fresh.awaitToast(app, R.string.restore_record_toast);
        assertEquals(1, drinks());
    }

    @Test
    public void theOldVersionsThreeDatabasesAreRestoredWhenNoNewBackupExists() throws Exception {
        // This test clears first and writes no new backup, so the restore can only find the three
        // old database files placed below.
        clearAll();
        SQLiteDatabase old = new DrinkWaterDbHelper(app).getWritableDatabase();
        // One row using the old drinkwaterinfo columns is written with today's date, so the
        // restored count can be checked against it.
        old.execSQL("INSERT INTO drinkwaterinfo (date, time, unit, image, wateryield, water, finish, cuptype)"
                + " VALUES (?, '09:00', 'ML', 'cup1', '300', '0', '0', 1)", new Object[]{prefs.getCurrentDate()});
        old.close();
        // The cup-type and weight databases are only opened and closed so that their files exist
        // to be copied.
        new CupTypeDbHelper(app).getWritableDatabase().close();
        new WeightDbHelper(app).getWritableDatabase().close();
        File folder = Fresh.storage();
        // Each file is copied under its database name into the storage folder that the local
        // restore reads.
        for (String name : new String[]{"cupTypeDB", "drinkwaterinfoDB", "weightDB"}) {
            Files.copy(app.getDatabasePath(name).toPath(), new File(folder, name).toPath());
        }
        run(1, R.id.local_storage);
        Fresh.awaitToast(app, R.string.restore_record_toast);
        // A count of 1 after restore means the old-format row was read back in place of the
        // cleared data.
        assertEquals(1, drinks());
    }

    @Test
    public void googleDriveBackupAndRestore() throws Exception {
        run(0, R.id.backup_gd_layout);
        Fresh.awaitToast(app, R.string.gd_backup_success);
        // A non-empty drive folder shows the backup wrote at least one file there.
        assertTrue(new File(System.getProperty("drive.dir")).list().length > 0);
        clearAll();
        run(1, R.id.restore_gd_layout);
        Fresh.awaitToast(app, R.string.gd_restore_successs);
        assertEquals(1, drinks());
    }

    @Test
    public void dropboxSignInThenBackupAndRestore() throws Exception {
        run(0, R.id.dropbox_layout);
        // Sign-in happens outside the app; the screen finishes it when it comes back.
        controller.pause().resume();
        Fresh.awaitToast(app, R.string.backupsucceed);
        // For Dropbox, only the folder's existence is checked, not what it contains.
        assertTrue(new File(System.getProperty("dropbox.dir")).exists());
        clearAll();
        run(1, R.id.dropbox_layout);
        Fresh.awaitToast(app, R.string.restoresucceed);
        assertEquals(1, drinks());
    }
}
