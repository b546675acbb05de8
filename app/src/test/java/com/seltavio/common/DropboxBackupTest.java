/*
 * Drives the data settings screen through a Dropbox backup and restore. dropbox.dir is set per
 * test to a new empty folder, and one drink is stored. Each step taps a settings row, picks
 * Dropbox in the dialog, pauses and resumes the screen, and waits for the result toast. One test
 * backs up, deletes the database and restores the single record; the other restores with nothing
 * backed up and expects the failure toast, with the record untouched.
 */
package com.seltavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.settings.DataSettingActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** B11: Dropbox backup with the sign-in finished on return to the data screen, then restore. */
@RunWith(RobolectricTestRunner.class)
public class DropboxBackupTest {
    @Rule
    public final Fresh.Property dropbox = new Fresh.Property("dropbox.dir");
    private Context context;
    private File dropboxDir;
    private ActivityController<DataSettingActivity> screen;

    @Before
    public void setUp() throws Exception {
        context = Fresh.app();
        dropboxDir = dropbox.folder();
        AutoBackupRestoreTest.drink(context, "09:30");
        // setup() takes the screen through create, start and resume, so the list rows exist before
        // a click.
        screen = Robolectric.buildActivity(DataSettingActivity.class).setup();
    }

    /** Backup (row 0) or restore (row 1), then Dropbox in the dialog; shows the toast it ends with. */
    private void dropbox(int row, int toast) throws InterruptedException {
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.setting_list2);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dropbox_layout).performClick();
        // The Dropbox sign-in page opens when needed; coming back to the screen finishes the sign-in.
        screen.pause().resume();
        // Fails after 10 s if that toast never shows.
        Fresh.awaitToast(context, toast);
    }

    @Test
    public void dropboxSignInBackupAndRestore() throws Exception {
        dropbox(0, R.string.backupsucceed);
        File[] accounts = dropboxDir.listFiles();
        // One folder per account under the Dropbox folder, holding the water.dw archive.
        assertEquals(1, accounts.length);
        assertTrue(new File(accounts[0], "water.dw").isFile());

        // The database is closed before its file is deleted, so the restore cannot reuse the old
        // open handle.
        WaterDBManager.getInstance().closeDb();
        context.getDatabasePath("Water.db").delete();
        dropbox(1, R.string.restoresucceed);
        assertEquals(1, WaterDBManager.getInstance().getDrinkRecordCount(context));
    }

    @Test
    public void restoreWithoutDropboxBackupKeepsData() throws Exception {
        dropbox(1, R.string.restorefailed);
        assertEquals(1, WaterDBManager.getInstance().getDrinkRecordCount(context));
    }
}
