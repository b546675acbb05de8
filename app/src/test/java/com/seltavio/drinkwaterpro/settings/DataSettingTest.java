package com.seltavio.drinkwaterpro.settings;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.DrinkRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;

import static org.junit.Assert.*;

/** P27 backup, restore and clear: local file, Google Drive, Dropbox (stand-ins on temp folders). */
public class DataSettingTest extends SettingsTestSupport {

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    private ActivityController<DataSettingActivity> controller;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        System.setProperty("drive.dir", folders.newFolder("drive").getPath());
        System.setProperty("dropbox.dir", folders.newFolder("dropbox").getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DrinkRecord drink = new DrinkRecord();
        drink.setDate(prefs.getCurrentDate());
        drink.setTime("10:00");
        drink.setCapacity(250);
        drink.setUnit("ML");
        drink.setImage("cup1");
        WaterDBManager.getInstance().insertDrinkRecord(app, drink);
        controller = Robolectric.buildActivity(DataSettingActivity.class).setup();
        list = controller.get().findViewById(R.id.setting_list2);
    }

    @After
    public void close() {
        System.clearProperty("drive.dir");
        System.clearProperty("dropbox.dir");
    }

    private int drinks() {
        return WaterDBManager.getInstance().getDrinkRecordCount(app);
    }

    private void awaitToast(int message) throws InterruptedException {
        String text = app.getString(message);
        long end = System.currentTimeMillis() + 10000;
        while (!ShadowToast.showedToast(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no toast: " + text + ", last: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowToast.reset();
    }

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
        awaitToast(R.string.backup_toast);
        clearAll();
        run(1, R.id.local_storage);
        awaitToast(R.string.restore_record_toast);
        assertEquals(1, drinks());
    }

    @Test
    public void googleDriveBackupAndRestore() throws Exception {
        run(0, R.id.backup_gd_layout);
        awaitToast(R.string.gd_backup_success);
        assertTrue(new File(System.getProperty("drive.dir")).list().length > 0);
        clearAll();
        run(1, R.id.restore_gd_layout);
        awaitToast(R.string.gd_restore_successs);
        assertEquals(1, drinks());
    }

    @Test
    public void dropboxSignInThenBackupAndRestore() throws Exception {
        run(0, R.id.dropbox_layout);
        // Sign-in happens outside the app; the screen finishes it when it comes back.
        controller.pause().resume();
        awaitToast(R.string.backupsucceed);
        assertTrue(new File(System.getProperty("dropbox.dir")).exists());
        clearAll();
        run(1, R.id.dropbox_layout);
        awaitToast(R.string.restoresucceed);
        assertEquals(1, drinks());
    }
}
