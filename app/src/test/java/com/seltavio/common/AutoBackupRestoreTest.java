package com.seltavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.fragments.MainScreen;
import com.seltavio.drinkwaterpro.model.DrinkRecord;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** B9: the automatic backup to water.auto on external storage, and the restore after a reinstall. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupRestoreTest {
    private Context context;
    private File folder;
    private int started;

    @Before
    public void setUp() throws Exception {
        context = Fresh.app();
        folder = Fresh.storage();
    }

    @After
    public void tearDown() {
        Fresh.storage();
    }

    public static void drink(Context context, String time) {
        DrinkRecord record = new DrinkRecord();
        record.setDate("2024-03-01");
        record.setTime(time);
        record.setUnit("ML");
        record.setImage("cup1");
        record.setCapacity(250);
        WaterDBManager.getInstance().insertDrinkRecord(context, record);
    }

    /** The start-up check, as SplashActivity runs it; waits until it lets the screen go on. */
    private void startApp() throws InterruptedException {
        int before = started;
        new SyncManager(context).checkAutoRestore(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                started++;
            }
        });
        Fresh.await("start-up check", () -> started > before);
    }

    private void awaitBackup(int dataVersion) throws InterruptedException {
        Fresh.await("water.auto", () -> new File(folder, "water.auto").exists()
                && Preferences.getInstance(context).getDataVersion() == dataVersion);
    }

    /** A reinstall: no database, the preferences of a first start. */
    private void reinstall() {
        WaterDBManager.getInstance().closeDb();
        context.getDatabasePath("Water.db").delete();
        context.getSharedPreferences("finalConstant", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private int drinks() {
        return WaterDBManager.getInstance().getDrinkRecordCount(context);
    }

    @Test
    public void autoBackupRefreshedThenRestoredAfterReinstall() throws Exception {
        drink(context, "09:30");
        startApp();
        awaitBackup(1);
        // Drinks logged since: the archive is older than the data, so it is refreshed, not restored.
        drink(context, "12:00");
        startApp();
        awaitBackup(2);
        reinstall();
        startApp();
        assertEquals(2, drinks());
        assertFalse(Preferences.getInstance(context).isFirstBoot());
        // Without the .version file the archive's own preferences tell its version.
        new File(folder, ".version").delete();
        reinstall();
        startApp();
        assertEquals(2, drinks());
    }

    @Test
    public void firstScreenAfterReinstallShowsTheRestoredTotal() {
        reinstall();
        MainScreen.addCups(MainScreen.start(), 2);
        // The next start refreshes water.auto with today's drinks.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Fresh.settle();
        reinstall();
        assertEquals("18/72.5oz", MainScreen.target(MainScreen.start()));
    }
}
