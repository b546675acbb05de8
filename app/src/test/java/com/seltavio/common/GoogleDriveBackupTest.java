package com.seltavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.service.DriverSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** B10: backup to the Google Drive app folder, the auto backup uploaded by DriverSyncService, restore. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveBackupTest {
    @Rule
    public final Fresh.Property drive = new Fresh.Property("drive.dir");
    private Context context;
    private File driveDir;
    private SyncManager syncManager;

    @Before
    public void setUp() throws Exception {
        context = Fresh.app();
        driveDir = drive.folder();
        Fresh.storage();
        AutoBackupRestoreTest.drink(context, "09:30");
        syncManager = new SyncManager(context);
    }

    @After
    public void tearDown() {
        Fresh.storage();
    }

    /** Files in the Drive app folder (each has its metadata beside it). */
    private int driveFiles() {
        return driveDir.list((dir, name) -> name.endsWith(".properties")).length;
    }

    /** The next start makes the automatic backup; returns the service that uploads it, run once. */
    private DriverSyncService nextStartUploads() throws InterruptedException {
        syncManager.checkAutoRestore(new Handler(Looper.getMainLooper()));
        return Robolectric.buildService(DriverSyncService.class, Fresh.startedService(context, DriverSyncService.class))
                .create().startCommand(0, 1).get();
    }

    @Test
    public void driveBackupAutoUploadAndRestore() throws Exception {
        syncManager.backupToGoogleDrive();
        Fresh.awaitToast(context, R.string.gd_backup_success);
        assertEquals(1, driveFiles());
        nextStartUploads();
        assertEquals(2, driveFiles());

        WaterDBManager.getInstance().closeDb();
        context.getDatabasePath("Water.db").delete();
        syncManager.restoreFromGoogleDrive();
        Fresh.awaitToast(context, R.string.gd_restore_successs);
        assertEquals(1, WaterDBManager.getInstance().getDrinkRecordCount(context));
    }

    @Test
    public void noDriveAccountOrNoBackupLeavesDataAlone() throws Exception {
        // Never signed in to Drive: the upload of the automatic backup gives up at once.
        assertTrue(shadowOf(nextStartUploads()).isStoppedBySelf());
        assertEquals(0, driveFiles());
        syncManager.restoreFromGoogleDrive();
        Fresh.awaitToast(context, R.string.gd_restore_failed);
        assertEquals(1, WaterDBManager.getInstance().getDrinkRecordCount(context));
    }
}
