/*
 * Backs up and restores the app's water-tracking data. The SQLite file Water.db and three
 * preference maps, saved as JSON, are zipped into an archive named water.dw; that archive is built
 * in the app cache, copied to external storage or handed to Google Drive or Dropbox, and later
 * unzipped back over the live database. An automatic copy, water.auto, sits beside a .version file
 * on external storage, and at start-up the data-version preference is compared with it to choose
 * between refreshing the copy and restoring from it. Long work runs on plain threads that post
 * numbered codes to a Handler, which shows toasts, closes the progress dialog and sends analytics
 * events; cloud results arrive through listener callbacks. A separate path merges databases from
 * an older layout into Water.db, using the cache folders backup and auto as shared scratch space.
 */
package com.seltavio.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.i.a.DropboxSettings;
import com.seltavio.drinkwaterpro.i.a.DropboxSyncManager;
import com.seltavio.drinkwaterpro.i.a.SyncCallback;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.db.WaterDBManager.OpenStatus;
import com.seltavio.drinkwaterpro.service.DriverSyncService;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The held Context is used for ProgressDialog and Toast. The handler field binds to the Looper of
 * the thread that builds the instance, so constructing it on a thread without a Looper throws.
 */
public class SyncManager {

    /**
     * Created lazily by getDriveManager and left null on API levels below 9, so callers test it
     * for null before any Drive work.
     */
    private GoogleDriveSync driveManager;
    /**
     * Created lazily by getDropboxManager; it stays null if construction threw, and the next
     * getter call then tries again.
     */
    private DropboxSyncManager dropboxManager;
    private Context context;

    /**
     * Receives the numbered status codes posted by worker threads and callbacks, so toasts and
     * dialog changes run on the thread that created this manager.
     */
    private final Handler handler = new SyncHandler(this);

    /**
     * The one dialog currently tracked; showProgress dismisses any earlier dialog before replacing
     * it, and dismissProgress does nothing when it is null or hidden.
     */
    private ProgressDialog progressDialog;

    public SyncManager(Context context) {
        this.context = context;
    }

    /**
     * Adds up to three external-storage files to the intent as EXTRA_STREAM attachments: a fresh
     * copy of water.auto named debug.log, water.log (which mergeOldData fills with the zipped
     * legacy databases) and tracker.log. When storage is unmounted or none of the files exist, the
     * extra is not set at all.
     */
    public static void attachLogs(Intent i, Context context) {
        if (isSdCardMounted()) {
            ArrayList<Uri> arr = new ArrayList<Uri>();
            File mBak = new File(getDataDir(),
                    "water.auto");
            if (mBak.exists()) {
                File targetFile = new File(getDataDir(),
                        "debug.log");
                // water.auto is copied under another name rather than attached directly; a failed
                // copy just leaves it out of the list.
                if (copyFile(mBak, targetFile, context)) {
                    Uri bakUri = Uri.fromFile(targetFile);
                    arr.add(bakUri);
                }
            }

            File water = new File(getDataDir(),
                    "water.log");
            if (water.exists()) {
                Uri mLog = Uri.fromFile(water);
                arr.add(mLog);
            }

            // tracker.log is looked up in the StorageDirs log folder, not in the data folder used
            // for the other two.
            File trackLog = new File(StorageDirs.getLogDir(context), "tracker.log");
            if (trackLog.exists()) {
                Uri mTLog = Uri.fromFile(trackLog);
                arr.add(mTLog);
            }

            if (arr.size() > 0)
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arr);
        }
    }

    /**
     * Archive name shared by every backup and restore path; for the backup or auto scratch folder
     * it gives the water.dw file that is zipped into or unzipped from that folder.
     */
    private static File getBackupFile(File backupDir) {
        return new File(backupDir, "water.dw");
    }

    /**
     * Returns the external-storage folder that holds water.dw, water.auto, water.log and .version,
     * creating it when absent. The File is returned even if creation failed, so later operations
     * on it report their own errors.
     */
    private static File getDataDir() {
        String googleDrivePath = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + "/com.seltavio.drinkwater";
        File googleDriveDir = new File(googleDrivePath);
        if (!googleDriveDir.exists()) {
            if (!googleDriveDir.mkdirs()) {
                if (!googleDriveDir.isDirectory()) {
                    googleDriveDir.mkdirs();
                }
            }
        }
        return googleDriveDir;
    }

    /**
     * Callers check this before touching getDataDir, since that folder lives on external storage.
     */
    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Copies src to des in 4 KB chunks, creating or truncating des. Returns true only after every
     * byte has been written and flushed. A missing source, an unwritable target or any read error
     * is printed and yields false, and may leave a partial des behind.
     */
    public static boolean copyFile(File src, File des, Context context) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean result = false;
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(des);
            bis = new BufferedInputStream(fis);
            bos = new BufferedOutputStream(fos);
            byte[] buf = new byte[4096];
            int len;
            // read returns -1 at end of stream, which ends the loop; each positive length is
            // written exactly as read.
            while ((len = bis.read(buf)) > 0) {
                bos.write(buf, 0, len);
            }
            bos.flush();
            result = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            // Closing the buffered wrappers also closes the file streams under them, so the later
            // close calls on fis and fos repeat a close, which has no further effect.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Serializes the map through org.json and writes it with the platform default charset,
     * replacing preFile. Returns true once the text has been handed to the writer; flush and close
     * errors in the finally block are only printed. Used for the three .pre files inside an
     * archive.
     */
    public static boolean writeMapAsJson(Map<String, ?> map, File preFile) {
        OutputStreamWriter osw = null;
        boolean result = false;
        try {
            // FileOutputStream truncates an existing file, so each backup writes fresh .pre
            // content rather than appending.
            osw = new OutputStreamWriter(new FileOutputStream(preFile));
            JSONObject jObj = new JSONObject(map);
            String str = jObj.toString();
            osw.write(str, 0, str.length());
            result = true;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (osw != null) {
                try {
                    osw.flush();
                    osw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Reads the whole file as text, parses it as one JSON object and copies each top-level key
     * into a new HashMap. Values therefore arrive as org.json types such as Integer, Long, Double,
     * Boolean, String or JSONObject. A missing file, a read error or malformed JSON returns null
     * instead of throwing.
     */
    public static Map<String, ?> readMapFromJson(File preFile) {
        InputStreamReader isr = null;
        Map<String, ?> result = null;
        try {
            isr = new InputStreamReader(new FileInputStream(preFile));
            char[] buffer = new char[1024];
            StringBuffer sb = new StringBuffer();
            int count;
            // Appends 1024-char chunks until -1, so a file of any length is read completely before
            // parsing starts.
            while ((count = isr.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
            }
            JSONObject jobj = new JSONObject(sb.toString());
            Iterator keys = jobj.keys();
            result = new HashMap<String, Object>();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object value = jobj.get(key);
                ((HashMap<String, Object>) result).put(key, value);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Static, so it holds no hidden reference to the manager. With the weak reference, a message
     * that arrives after the manager has been collected is dropped.
     */
    private static class SyncHandler extends Handler {
        private WeakReference<SyncManager> owner;

        public SyncHandler(SyncManager parent) {
            owner = new WeakReference<SyncManager>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            SyncManager parent = owner.get();
            if (parent != null) {
                // Codes: 0 only closes the dialog; 1 and 2 report local backup, 3 and 4 local
                // restore, 5 and 6 Drive backup, 7 and 8 Drive restore, each pair as success then
                // failure. The successful restores, 3 and 7, also call reloadSettings.
                switch (msg.what) {
                    case 0:
                        parent.dismissProgress();
                        break;
                    case 1:
                        parent.showToast(parent.context.getString(R.string.backup_toast));
                        parent.dismissProgress();
                        GoogleAnalyticsHelper.sendEventWithDebug(parent.context, "DataSync",
                                "LocalBackup", "Success", 0l);
                        break;
                    case 2:
                        parent.showToast(parent.context.getString(R.string.backup_toast_fail));
                        parent.dismissProgress();
                        GoogleAnalyticsHelper.sendEventWithDebug(parent.context, "DataSync",
                                "LocalBackup", "Fail", 0l);
                        break;
                    case 3:
                        parent.showToast(parent.context.getString(R.string.restore_record_toast));
                        parent.dismissProgress();
                        parent.reloadSettings();
                        GoogleAnalyticsHelper.sendEventWithDebug(parent.context, "DataSync",
                                "LocalRestore", "Success", 0l);
                        break;
                    case 4:
                        parent.showToast(parent.context.getString(R.string.restore_record_toast_fail));
                        parent.dismissProgress();
                        GoogleAnalyticsHelper.sendEventWithDebug(parent.context, "DataSync",
                                "LocalRestore", "Fail", 0l);
                        break;
                    case 5:
                        parent.dismissProgress();
                        parent.showToast(parent.context.getString(R.string.gd_backup_success));
                        GoogleAnalyticsHelper.sendEventWithDebug(parent.context, "DataSync",
                                "GoogleDriveBackup", "Success", 0l);
                        break;
                    case 6:
                        parent.dismissProgress();
                        parent.showToast(parent.context.getString(R.string.gd_backup_failed));
                        GoogleAnalyticsHelper.sendEventWithDebug(parent.context, "DataSync",
                                "GoogleDriveBackup", "Fail", 0l);
                        break;
                    case 7:
                        // After a Drive restore, stored cup records are converted to the water
                        // unit found in the restored preferences, before the toast and before the
                        // dialog closes.
                        Preferences pre = new Preferences(parent.context);
                        WaterDBManager.getInstance().convertCupUnits(parent.context,
                                pre.getUserWaterUnit());
                        parent.showToast(parent.context.getString(R.string.gd_restore_successs));
                        parent.dismissProgress();
                        parent.reloadSettings();
                        GoogleAnalyticsHelper.sendEventWithDebug(parent.context, "DataSync",
                                "GoogleDriveRestore", "Success", 0l);
                        break;
                    case 8:
                        parent.dismissProgress();
                        parent.showToast(parent.context.getString(R.string.gd_restore_failed));
                        GoogleAnalyticsHelper.sendEventWithDebug(parent.context, "DataSync",
                                "GoogleDriveRestore", "Fail", 0l);
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Only API level 9 and above gets a Drive manager; below that driveManager stays null and the
     * Drive entry points post their failure codes.
     */
    private void initDriveManager() {
        if (Build.VERSION.SDK_INT >= 9) {
            driveManager = new GoogleDriveSync(context, new GoogleDriveListener());
        }
    }

    /**
     * Catching Throwable covers errors raised while the Dropbox classes load as well as exceptions
     * from the constructor. If setListener throws after construction succeeds, dropboxManager
     * holds an instance that has no listener.
     */
    private void initDropboxManager() {
        try {
            dropboxManager = new DropboxSyncManager(context);
            dropboxManager.setListener(dropboxCallback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the Dropbox manager on first use and tries again on later calls while it is still
     * null.
     */
    public DropboxSyncManager getDropboxManager() {
        if (dropboxManager == null) {
            initDropboxManager();
        }
        return dropboxManager;
    }

    /**
     * Same lazy creation for Drive; on API levels below 9 it returns null every time.
     */
    public GoogleDriveSync getDriveManager() {
        if (driveManager == null) {
            initDriveManager();
        }
        return driveManager;
    }

    /**
     * Shows an empty progress dialog, unlinks Dropbox on a worker thread and posts code 0 so the
     * dialog closes on the handler thread.
     */
    public void unlinkDropbox() {
        showProgress("");
        new Thread(new Runnable() {

            @Override
            public void run() {
                getDropboxManager().unlink();
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Check if old databases exists,if YES then begin merge the old data,
     * then notify <code>actionHandler</code>
     */
    public void mergeOldData(final Handler actionHandler) {
        // Work on the calling thread ends in one of three ways. A FATAL_ERROR database shows
        // ErrorDialog and returns without ever messaging actionHandler. A database that already
        // holds drink records sends actionHandler code 0 at once. In every other case, including
        // an absent or empty Water.db, the legacy merge runs on a worker thread.
        Log.d(SyncManager.class.getSimpleName(), "Merge data if need");
        AppInfo.log("MergeIfNeed");
        File dbFile = context.getDatabasePath("Water.db");
        if (dbFile != null && dbFile.exists()) {// check db status
            OpenStatus status = WaterDBManager.checkDatabase(context);
            if (status == OpenStatus.FATAL_ERROR) {
                GoogleAnalyticsHelper.sendEventWithDebug(context, "MergeCheck", "NewDB",
                        "UnRecoverable", 0l);
                ErrorDialog d = new ErrorDialog(context);
                d.show();
                // Code 0 here only closes a dialog if one is showing; this path has not opened
                // one.
                handler.sendEmptyMessage(0);
                return;
            } else if (status == OpenStatus.RECOVERABLE) {
                GoogleAnalyticsHelper.sendEventWithDebug(context, "MergeCheck", "NewDB",
                        "Recoverable", 0l);
                AppInfo.log("MergeCheck/AutoRestore");
                TrackerLog.getInstance(context).logToService("Auto restore data from backup");
                boolean success = autoRestore();
                TrackerLog.getInstance(context).logToService(
                        "Auto restore result:" + (success ? "Success" : "Failed"));
                GoogleAnalyticsHelper.sendEventWithDebug(context, "DataSync", "autoRestore",
                        success ? "Success" : "Fail", 0l);
            }
            if (WaterDBManager.getInstance().getDrinkRecordCount(context) > 0) {
                actionHandler.sendEmptyMessage(0);
                GoogleAnalyticsHelper.sendEventWithDebug(context, "MergeCheck", "NewDB",
                        "HaveData", 0l);
                return;
            } else {
                AppInfo.log("EmptyDB");
                GoogleAnalyticsHelper.sendEventWithDebug(context, "MergeCheck", "NewDB", "Empty",
                        0l);
                Log.d(SyncManager.class.getSimpleName(), "EmptyDB");
            }
        }
        // the following code should run in thread with progress bar

        showProgress(context.getString(R.string.upgrade_db_tip));
        // The merge reads and writes several files and the database, so it runs off the calling
        // thread while the upgrade dialog is shown.
        new Thread(new Runnable() {

            @Override
            public void run() {
                File cupTypeDB = context.getDatabasePath("cupTypeDB");
                File drinkWaterInfoDB = context
                        .getDatabasePath("drinkwaterinfoDB");
                File weightHeightDB = context.getDatabasePath("weightDB");
                try {
                    AppInfo.log("BackUpOldDB");
                    List<File> bakFiles = new ArrayList<File>();
                    // All three names are tried in the platform databases folder first; the older
                    // folder is searched only when this first search finds none of them.
                    if (cupTypeDB != null && cupTypeDB.exists()) {
                        bakFiles.add(cupTypeDB);
                    }
                    if (drinkWaterInfoDB != null && drinkWaterInfoDB.exists()) {
                        bakFiles.add(drinkWaterInfoDB);
                    }
                    if (weightHeightDB != null && weightHeightDB.exists()) {
                        bakFiles.add(weightHeightDB);
                    }

                    AppInfo.log("DatabasePath:" + bakFiles.size() + "dbFiles");
                    // When the databases folder holds none of the files, the folder from
                    // getLegacyDbDir is searched, but only if this is not the first boot. On a
                    // first boot, or when that search also finds nothing, there is nothing to
                    // merge and both handlers are released at once.
                    if (bakFiles.size() == 0) {
                        Preferences prefprefs = new Preferences(context);
                        if (!prefprefs.isFirstBoot()) {
                            File dir = getLegacyDbDir();
                            if (dir != null && dir.exists()) {
                                // The three variables are reassigned here, so the cleanup step
                                // later deletes the files from whichever folder supplied them.
                                cupTypeDB = new File(dir, "cupTypeDB");
                                if (cupTypeDB != null && cupTypeDB.exists()) {
                                    bakFiles.add(cupTypeDB);
                                }

                                drinkWaterInfoDB = new File(dir, "drinkwaterinfoDB");
                                if (drinkWaterInfoDB != null && drinkWaterInfoDB.exists()) {
                                    bakFiles.add(drinkWaterInfoDB);
                                }

                                weightHeightDB = new File(dir, "weightDB");
                                if (weightHeightDB != null && weightHeightDB.exists()) {
                                    bakFiles.add(weightHeightDB);
                                }
                                AppInfo.log("HardCodePath" + bakFiles.size() + "dbFiles");
                            }
                        }

                        if (bakFiles.size() == 0) {
                            handler.sendEmptyMessage(0);
                            actionHandler.sendEmptyMessage(0);
                            return;
                        }
                    }
                    TrackerLog.getInstance(context).logToService("Merge data from old version");
                    GoogleAnalyticsHelper.sendEventWithDebug(context, "SyncManager", "Merge",
                            "step2", 0l);
                    Log.d(SyncManager.class.getSimpleName(), "begin merge");
                    // step-1 : compress data and move to /data/
                    AppInfo.log("setUpBakFolder");

                    // This resolves to "/data/data/com.seltavio.drinkwaterpro/old/" under the
                    // system data directory.
                    File dataDir = new File(Environment.getDataDirectory(),
                            "/data/com.seltavio.drinkwaterpro/old/");
                    if (!dataDir.exists()) {
                        dataDir.mkdirs();
                    }

                    AppInfo.log("generateBakFile");
                    String bakZipName = "Water.old";
                    // Before merging, the found files are zipped to Water.old in the private
                    // folder and that zip is copied out as water.log on external storage. A zip or
                    // copy failure is reported but does not stop the merge; it only keeps the old
                    // files from being deleted afterwards.
                    File bakZip = new File(dataDir, bakZipName);
                    boolean backupSuccess = false;
                    try {
                        ZipUtil.zip(bakFiles, bakZip);
                        GoogleAnalyticsHelper.sendEventWithDebug(context, "SyncManager", "Merge",
                                "step3", 0l);
                        AppInfo.log("copyBakToSD");
                        backupSuccess = copyFile(bakZip, new File(getDataDir(),
                                "water.log"), context);
                    } catch (IOException e) {
                        TrackerLog.reportException(context, e, false);
                        e.printStackTrace();
                    }

                    GoogleAnalyticsHelper.sendEventWithDebug(context, "SyncManager", "Merge",
                            "step4", 0l);

                    // start merge data
                    AppInfo.log("mergeStart");
                    // mergeLegacyData fills Water.db from the legacy databases; its boolean
                    // result, together with backupSuccess, decides whether the cleanup below runs.
                    boolean mergeResult = WaterDBManager.getInstance().mergeLegacyData(context);

                    AppInfo.log("mergeFinished");

                    // if backup and merge succeeded
                    // clear old db

                    if (backupSuccess && mergeResult) {
                        // The old databases and the temporary zip are removed only when both the
                        // external copy and the merge succeeded; otherwise they stay where they
                        // are.
                        if (cupTypeDB.exists()) {
                            cupTypeDB.delete();
                        }

                        if (drinkWaterInfoDB.exists()) {
                            drinkWaterInfoDB.delete();
                        }

                        if (weightHeightDB.exists()) {
                            weightHeightDB.delete();
                        }

                        if (bakZip.exists()) {
                            bakZip.delete();
                        }
                        AppInfo.log("clearTemps");
                        GoogleAnalyticsHelper.sendEventWithDebug(context, "SyncManager", "Merge",
                                "step9", 0l);
                    }

                    // cup ids are numbered differently in the merged data: new id = 9 - old id
                    Preferences pre = new Preferences(context);
                    String umCupID = pre.getCupId();
                    // Integer.valueOf throws NumberFormatException for a null or non-numeric id;
                    // the outer catch reports it, and the stored id stays as it was.
                    int icupid = Integer.valueOf(umCupID);

                    // Example: a stored id of "3" becomes "6", and "1" becomes "8"; concatenating
                    // with "" turns the int back into the string form that the preference holds.
                    String newCupID = 9 - icupid + "";
                    pre.setCupId(newCupID);

                    GoogleAnalyticsHelper.sendEventWithDebug(context, "SyncManager", "Merge",
                            "step10", 0l);
                    AppInfo.log("Upgrade/defaultCup:" + pre.getCupId());
                } catch (Exception e) {
                    e.printStackTrace();
                    TrackerLog.reportException(context, e, false);
                    GoogleAnalyticsHelper.sendException(context, "Merge db Error", e, false);
                }
                // Reached after success or after any caught exception: code 0 closes the upgrade
                // dialog, and actionHandler code 0 lets the caller continue.
                handler.sendEmptyMessage(0);
                actionHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Restores from a file the caller picked. The file is copied into the backup scratch folder as
     * water.dw and unpacked there by restoreFromArchive. Runs synchronously on the calling thread,
     * posts no handler codes, and returns true only if the archive's database replaced the live
     * one.
     */
    public boolean loadBackupFile(File bakFile) {
        File targetBakFile = getBackupFile(getBackupDir());
        boolean result = false;
        if (!copyFile(bakFile, targetBakFile, context)) {
            Log.d(SyncManager.class.getSimpleName(),
                    "load file:copy file from " + bakFile.getAbsolutePath()
                            + " to cache dir failed.");
        } else {
            // cache current data version
            int oldDataVer = Preferences.getInstance(context).getDataVersion();
            // try to restore
            boolean restored = restoreFromArchive(getBackupDir());
            // The data version read before restoring is written back on success, so whatever
            // version the archive's settings held does not replace the local counter that auto
            // backup compares against.
            if (!restored) {
                Log.d(SyncManager.class.getSimpleName(),
                        "load file:restore form bak file failed.");
            } else {
                // restore data version back
                Preferences.getInstance(context).setDataVersion(oldDataVer);
                Log.d(SyncManager.class.getSimpleName(), "Load file:succeed.");
                result = true;
            }
            // clean current temp cache folder.
            deleteRecursively(getBackupDir());
        }
        return result;
    }

    /**
     * Same as loadBackupFile, but the archive is read from a stream. Closing the buffered wrapper
     * in the finally block also closes the caller's stream. A failed write can leave a partial
     * water.dw, which is not unpacked because copied stays false.
     */
    public boolean loadFromStream(InputStream is) {
        // save stream to temp path.
        boolean copied = false;
        File targetBakFile = getBackupFile(getBackupDir());

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;

        try {
            bis = new BufferedInputStream(is);
            // Creates or truncates water.dw in the backup scratch folder.
            fos = new FileOutputStream(targetBakFile);
            bos = new BufferedOutputStream(fos);
            byte[] buf = new byte[4096];
            int len;
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            bos.flush();
            copied = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        boolean result = false;
        if (copied) {
            // cache current data version
            int oldDataVer = Preferences.getInstance(context).getDataVersion();
            // try to restore
            result = restoreFromArchive(getBackupDir());
            if (!result) {
                Log.d(SyncManager.class.getSimpleName(),
                        "load file:restore form bak file failed.");
            } else {
                // restore data version back
                Preferences.getInstance(context).setDataVersion(oldDataVer);
                Log.d(SyncManager.class.getSimpleName(), "Load file:succeed.");
            }
            // clean current temp cache folder.
            deleteRecursively(getBackupDir());
        }
        return result;
    }

    /**
     * Needs mounted external storage; otherwise it shows the failure toast at once. The worker
     * builds the archive in the backup folder, copies it to water.dw on external storage, and
     * posts 1 on success or 2 on any failure. Once the archive exists, the scratch folder is
     * emptied whether or not the copy worked.
     */
    public void localBackup() {
        if (!isSdCardMounted()) {
            Log.d(SyncManager.class.getSimpleName(), "Local Backup:SD card not exits,abort!");
            showToast(context.getString(R.string.backup_toast_fail));
        } else {
            AppInfo.log("Setting/LocalBackup");
            showProgress(context.getString(R.string.backup_record_title) + "...");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean result = createBackupArchive(getBackupDir());
                    if (!result) {
                        handler.sendEmptyMessage(2);
                    } else {
                        // copy water.dw to the data folder on the SD card
                        if (copyFile(getBackupFile(getBackupDir()), getLocalBackupFile(), context)) {
                            // backup succeed
                            handler.sendEmptyMessage(1);
                        } else {
                            Log.d(SyncManager.class.getSimpleName(),
                                    "Local Backup:copy file failed!");
                            handler.sendEmptyMessage(2);
                        }
                        // delete temp directory
                        deleteRecursively(getBackupDir());
                    }
                }
            }).start();
        }
    }

    /**
     * Prefers water.dw on external storage. Without it, this falls back to restoreLegacyDatabases,
     * which posts code 3 or 4 itself. With it, the archive is copied to the backup folder and
     * unpacked, the earlier data version is kept, and 3 or 4 reports the result.
     */
    public void localRestore() {
        if (!isSdCardMounted()) {
            Log.d(SyncManager.class.getName(), "Local Restore:SD card not exits,abort!");
            showToast(context.getString(R.string.restore_record_toast_fail));
        } else {
            AppInfo.log("Setting/LocalRestore");

            showProgress(context.getString(R.string.restore_record_title) + "...");
            // Local restore

            new Thread(new Runnable() {
                @Override
                public void run() {
                    File restoreFile = getLocalBackupFile();
                    if (!restoreFile.exists()) {
                        // do old format restore.
                        Log.d(SyncManager.class.getName(),
                                "Local Restore:no backup exits,try to use old restore!");
                        restoreLegacyDatabases();
                    } else {
                        // if new file version exists, copy into cache path.
                        if (!copyFile(restoreFile, getBackupFile(getBackupDir()), context)) {
                            Log.d(SyncManager.class.getSimpleName(),
                                    "Local Restore:copy file from sdcard to cache dir failed.");
                            handler.sendEmptyMessage(4);
                        } else {
                            // copy successfully

                            // cache current data version
                            int oldDataVer = Preferences.getInstance(context).getDataVersion();
                            // try to restore
                            boolean restored = restoreFromArchive(getBackupDir());
                            if (!restored) {
                                handler.sendEmptyMessage(4);
                                Log.d(SyncManager.class.getSimpleName(),
                                        "Local Restore:restore form bak file failed.");
                            } else {

                                // restore data version back
                                Preferences.getInstance(context).setDataVersion(oldDataVer);

                                handler.sendEmptyMessage(3);
                                Log.d(SyncManager.class.getSimpleName(),
                                        "Local Restore:succeed.");
                            }
                            // clean current temp cache folder.
                            deleteRecursively(getBackupDir());
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Used when no water.dw exists. All three old database files must be present on external
     * storage. They are copied into the databases dir, the current Water.db is set aside in the
     * cache dir and deleted, and mergeLegacyData rebuilds it. If the merge fails or throws, the
     * set-aside copy is put back.
     */
    private void restoreLegacyDatabases() {
        String legacyBackup = Environment
                .getExternalStorageDirectory().getAbsolutePath()
                + "/com.seltavio.drinkwater";
        File restoreDir = new File(legacyBackup);
        if (!restoreDir.exists()) {
            restoreDir.mkdirs();
        }

        File cupDB = new File(restoreDir, "cupTypeDB");
        File dwInfoDB = new File(restoreDir, "drinkwaterinfoDB");
        File weightHeightDB = new File(restoreDir, "weightDB");
        // All three files must exist; if any one is missing, failure code 4 is posted and nothing
        // is copied.
        if (cupDB != null && cupDB.exists() && dwInfoDB != null && dwInfoDB.exists()
                && weightHeightDB != null && weightHeightDB.exists()) {

            File cupDest = context.getDatabasePath("cupTypeDB");
            // Each copy into the databases folder must succeed before the next starts; a failure
            // posts 4, and files copied earlier stay in that folder.
            if (!copyFile(cupDB, cupDest, context)) {
                handler.sendEmptyMessage(4);
            } else {
                File dwInfoDest = context
                        .getDatabasePath("drinkwaterinfoDB");
                if (!copyFile(dwInfoDB, dwInfoDest, context)) {
                    handler.sendEmptyMessage(4);
                } else {
                    File weightDest = context
                            .getDatabasePath("weightDB");
                    if (!copyFile(weightHeightDB, weightDest, context)) {
                        handler.sendEmptyMessage(4);
                    } else {
                        // remove new waterDB and then do DB merge.
                        File newWaterDB = context.getDatabasePath("Water.db");
                        // cache current DB, so we can recovery when merge
                        // failed.
                        File backupDB = new File(context.getCacheDir(), "Water.db");
                        // Water.db is set aside in the cache folder and then deleted, so
                        // mergeLegacyData builds a fresh database; a failed set-aside copy is only
                        // logged.
                        if (newWaterDB.exists()) {
                            if (!copyFile(newWaterDB, backupDB, context)) {
                                Log.d(SyncManager.class.getSimpleName(),
                                        "Restore:generate temp backup file failed.");
                            }
                            newWaterDB.delete();
                        }
                        try {
                            // A false result is turned into an exception, so both kinds of failure
                            // go through the same recovery branch.
                            if (!WaterDBManager.getInstance().mergeLegacyData(context)) {
                                throw new IllegalStateException("merge data from old db failed");
                            }
                            handler.sendEmptyMessage(3);
                        } catch (Exception e) {
                            Log.d(SyncManager.class.getSimpleName(),
                                    "Restore:merge data from old db failed,try to recovery");
                            // recovery newWaterDB
                            if (!copyFile(backupDB, newWaterDB, context)) {
                                Log.d(SyncManager.class.getSimpleName(),
                                        "Restore:recovery from temp cache file failed.");
                            }
                            handler.sendEmptyMessage(4);
                        }
                        // The copied legacy databases are deleted after the merge whether it
                        // succeeded or not; the originals on external storage are kept.
                        cupDest.delete();
                        dwInfoDest.delete();
                        weightDest.delete();
                    }
                }
            }
        } else {
            Log.d(SyncManager.class.getSimpleName(), "some of back up files are lost.");
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * extract backup archive and copy extracted content to app's db dir.
     *
     * @param backupDir - the path which has backup archive
     * @return true - if extract and copy operator success.
     */
    private boolean restoreFromArchive(File backupDir) {
        // Expects water.dw already inside backupDir. The live database is first copied to
        // Water.db.tmp so it can be put back if replacing it fails. The archive is then unzipped
        // into the same folder, its Water.db is copied over the live one, and only after that are
        // the three preference maps applied. A failed unzip, or an archive without Water.db,
        // returns false and leaves the settings untouched.
        File sourceFileNew = context.getDatabasePath("Water.db");
        // cp database file to cache dir for recovery if needed when merge
        // failed.
        File cacheDBFile = new File(backupDir, "Water.db.tmp");
        WaterDBManager.checkDatabase(context);
        if (sourceFileNew.exists()) {
            if (!copyFile(sourceFileNew, cacheDBFile, context)) {
                Log.d(SyncManager.class.getSimpleName(),
                        "Restore:generate temp backup file failed.");
            }
        }

        // unzip backup file.
        boolean decompress = false;

        try {
            // Entries are written into backupDir next to water.dw, so Water.db, custom.pre,
            // default.pre and dropbox.pre appear there when the archive contains them.
            ZipUtil.unzip(getBackupFile(backupDir), backupDir.getAbsolutePath());
            decompress = true;
        } catch (ZipException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!decompress) {
            Log.d(SyncManager.class.getSimpleName(), "Restore:unzip failed");

        } else { // extract successfully

            // replace db file
            boolean dbCopyResult = false;
            File targetDBFile = new File(backupDir, "Water.db");
            if (targetDBFile.exists()) {
                // If copying the extracted database fails, the earlier copy of the live database
                // is put back instead, and the result reports failure.
                dbCopyResult = copyFile(targetDBFile, sourceFileNew, context);
                if (!dbCopyResult && cacheDBFile.exists()) {
                    copyFile(cacheDBFile, sourceFileNew, context);
                }
            } else {
                Log.d(SyncManager.class.getSimpleName(), "Restore:no data file found in bak file.");
            }

            // replace present file
            if (dbCopyResult) {
                // Each .pre file is optional; one missing from the archive leaves that group of
                // settings as it was.
                Preferences pre = new Preferences(context);

                File customPref = new File(backupDir, "custom.pre");
                if (customPref.exists()) {
                    Map<String, ?> presMap = readMapFromJson(customPref);
                    pre.restoreSettings(presMap);
                }

                File defaultPref = new File(backupDir, "default.pre");
                if (defaultPref.exists()) {
                    Map<String, ?> presMap = readMapFromJson(defaultPref);
                    pre.restoreDefaultSettings(presMap);
                }

                File dbxPref = new File(backupDir, "dropbox.pre");
                if (dbxPref.exists()) {
                    Map<String, ?> presMap = readMapFromJson(dbxPref);
                    DropboxSettings.getInstance().restore(context, presMap);
                }
            }

            // The result reflects only the database copy; applying the preferences does not change
            // it.
            return dbCopyResult;
        }
        return false;
    }

    /**
     * Walks the tree depth first and deletes each plain file; directories themselves are not
     * removed, so the backup and auto folders remain for the next operation.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children) {
                deleteRecursively(child);
            }

        } else {
            file.delete();
        }
    }

    /**
     * Toast needs a thread with a Looper, which is why worker threads post handler codes instead
     * of calling this.
     */
    private void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * create a archive file of backup from database and preference which will
     * be placed in <code>dir</code>
     *
     * @param dir - the path which will generate backup archive.
     * @return true - if the archive was generated.
     */
    private boolean createBackupArchive(File dir) {
        // Steps: copy Water.db into dir; write the user settings, default settings and Dropbox
        // settings as custom.pre, default.pre and dropbox.pre; then zip whatever was written into
        // water.dw. A missing or uncopyable database aborts with false, while a preference file
        // that fails to write is simply left out of the archive.
        boolean result = false;
        File dbFile = context.getDatabasePath("Water.db");
        if (!dbFile.exists()) {
            Log.d(SyncManager.class.getSimpleName(), "Backup:no file found to backup,abort!");

        } else {
            File targetFile = new File(dir, "Water.db");
            if (!copyFile(dbFile, targetFile, context)) {
                Log.d(SyncManager.class.getSimpleName(),
                        "Backup:copy file to cache dir failed,abort!");

            } else {
                // copy successfully
                List<File> tarInputs = new ArrayList<File>();
                tarInputs.add(targetFile);

                File customPrefFile = new File(dir, "custom.pre");
                Preferences pre = new Preferences(context);
                Map<String, ?> presMap = pre.getAllSettings();
                if (writeMapAsJson(presMap, customPrefFile)) {
                    tarInputs.add(customPrefFile);
                }

                File defPrefFile = new File(dir, "default.pre");
                Map<String, ?> defMap = pre.getAllDefaultSettings();
                if (writeMapAsJson(defMap, defPrefFile)) {
                    tarInputs.add(defPrefFile);
                }

                File dbxPreFile = new File(dir, "dropbox.pre");
                Map<String, ?> dxbMap = DropboxSettings.getInstance().getAll(context);
                if (writeMapAsJson(dxbMap, dbxPreFile)) {
                    tarInputs.add(dbxPreFile);
                }

                // generate compress double bak file
                try {
                    // At this point only a zip failure makes the result false; restoreFromArchive
                    // later requires Water.db but accepts archives without .pre entries.
                    ZipUtil.zip(tarInputs, getBackupFile(dir));
                    result = true;

                } catch (IOException e) {
                    TrackerLog.reportException(context, e, false);
                    e.printStackTrace();
                }
                if (!result) {
                    Log.d(SyncManager.class.getSimpleName(),
                            "Backup:generate compress file failed");
                }
            }
        }
        return result;
    }

    /**
     * Start-up check that decides whether water.auto should be refreshed or restored from, then
     * passes that decision to handleSyncStatus. An exception outside the inner try still releases
     * activityHandler with code 1.
     */
    public void checkAutoRestore(Handler activityHandler) {
        try {
            AppInfo.log("checkAppStatus");
            boolean shouldAutoBackup = true;
            // May be the first time run app, try auto restore.
            Preferences pre = new Preferences(context);
            if (isSdCardMounted()) {
                File autoBak = new File(getDataDir(), "water.auto");

                // When water.auto exists the default becomes no backup; the branches below switch
                // back to backup only when the copy is older than the local data version.
                if (autoBak.exists()) {// if auto bak exists
                    shouldAutoBackup = false;
                    try {
                        // Version sources in order: the .version file first; if that is absent or
                        // unreadable (-1), the DataVersion key inside the archive's custom.pre.
                        int autoBakVersion = readVersionFile();
                        if (autoBakVersion != -1) {// if exists version file
                            TrackerLog.getInstance(context).logToService(
                                    "Read auto back up version from file:" + autoBakVersion);
                            // Example: .version 4 with local version 5 means the copy is stale, so
                            // a new backup is made. A .version of 5 or more with local 5 restores
                            // from the copy instead, equal versions included.
                            if (autoBakVersion < pre.getDataVersion()) {
                                // need back up
                                shouldAutoBackup = true;
                            } else {
                                // need restore
                                TrackerLog.getInstance(context).logToService(
                                        "auto restore " + pre.getDataVersion() + " to " + autoBakVersion);
                                boolean success = autoRestore();
                                GoogleAnalyticsHelper.sendEventWithDebug(context, "DataSync",
                                        "autoRestoreVersion", success ? "Success" : "Fail", 0l);
                            }

                        } else {
                            // read the version from the preference file
                            boolean needRestore = false;
                            // Only custom.pre is pulled out, into the auto folder. A missing entry
                            // or a missing key counts as a stale copy and leads to a backup.
                            ArrayList<File> afiles = ZipUtil.unzipEntry(autoBak,
                                    getAutoDir().getAbsolutePath(), "custom.pre");
                            if (afiles.size() > 0) {
                                Map<String, ?> map = readMapFromJson(afiles.get(0));
                                if (map != null && map.containsKey("DataVersion")) {
                                    // The cast expects org.json to have parsed the number as an
                                    // Integer; any other type throws into the catch below, which
                                    // records the failure and leaves shouldAutoBackup false.
                                    int nver = (Integer) map.get("DataVersion");
                                    TrackerLog.getInstance(context).logToService(
                                            "Read auto back up version from preference:" + nver);
                                    if (nver < pre.getDataVersion()) {
                                        // need backup
                                        shouldAutoBackup = true;
                                    } else {
                                        needRestore = true;
                                        // need restore
                                    }
                                } else {
                                    shouldAutoBackup = true;
                                }
                            } else {
                                shouldAutoBackup = true;
                            }

                            if (needRestore) {
                                boolean success = autoRestore();
                                GoogleAnalyticsHelper.sendEventWithDebug(context, "DataSync",
                                        "autoRestoreVersion", success ? "Success" : "Fail", 0l);
                            }

                        }

                    } catch (Exception ioe) {
                        ioe.printStackTrace();
                        GoogleAnalyticsHelper.sendEventWithDebug(context, "DataSync",
                                "autoRestoreVersion", "Fail", 0l);
                        TrackerLog.getInstance(context).logException(ioe, true);
                        TrackerLog.reportException(context, ioe, false);
                    }
                }
            }
            // Do not auto backup the first time run
            shouldAutoBackup = pre.isFirstBoot() ? false : shouldAutoBackup;
            // At this point shouldAutoBackup is false on a first boot or when water.auto is
            // current, and true when no copy exists, the copy is older, or storage is unmounted.
            handleSyncStatus(activityHandler, shouldAutoBackup);
        } catch (Exception e) {
            TrackerLog.reportException(context, e, false);
            activityHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Runs checkDatabase on the calling thread and acts on its status. NORMAL starts autoBackup on
     * a new thread when asked and sends code 1 without waiting for it. RECOVERABLE restores from
     * water.auto synchronously before sending 1. FATAL_ERROR shows ErrorDialog and sends nothing,
     * so the caller's handler gets no reply on that path.
     */
    public void handleSyncStatus(Handler activityHandler, boolean needBackup) {
        OpenStatus status = WaterDBManager.checkDatabase(context);
        // Handle database status
        switch (status) {
            case NORMAL:
                if (needBackup) {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean result = autoBackup();
                            if (result) {
                                // The archive left in the auto folder goes to Google Drive too.
                                context.startService(new Intent(context, DriverSyncService.class));
                            }
                            TrackerLog.getInstance(context).logToService(
                                    "Auto backup data " + (result ? "Success" : "Fail"));
                            Log.d("SyncManager", "Auto backup success!");
                            GoogleAnalyticsHelper.sendEventWithDebug(context, "DataSync",
                                    "autoBackup", result ? "Success" : "Fail", 0l);
                        }
                    });
                    t.start();
                }
                activityHandler.sendEmptyMessage(1);
                break;
            case RECOVERABLE:
                // Runs on the caller's thread, so code 1 is only sent after the restore has
                // finished.
                boolean success = autoRestore();
                TrackerLog.getInstance(context).logToService(
                        "App database destroyed, auto restore " + (success ? "Success" : "Fail"));
                GoogleAnalyticsHelper.sendEventWithDebug(context, "DataSync", "autoRestore",
                        success ? "Success" : "Fail", 0l);
                activityHandler.sendEmptyMessage(1);
                break;
            case FATAL_ERROR:
                TrackerLog.getInstance(context).logToService(
                        "App database destroyed, unrecoverable fatal error,suggest reinstall");
                ErrorDialog d = new ErrorDialog(context);
                d.show();
                break;
        }

    }

    /**
     * Reads the 4-byte big-endian int that writeVersionFile stored in .version next to water.auto.
     * Returns -1 when storage is unmounted, the file is absent, or it holds fewer than four bytes.
     */
    private int readVersionFile() {
        int version = -1;
        if (isSdCardMounted()) {
            File versionFile = new File(getDataDir(), ".version");
            FileInputStream fis = null;
            DataInputStream dis = null;
            try {
                if (versionFile.exists()) {
                    fis = new FileInputStream(versionFile);
                    dis = new DataInputStream(fis);
                    version = dis.readInt();
                }
            } catch (Exception e) {
                // unreadable version file, keep the last value

            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return version;
    }

    /**
     * Creates .version if needed and overwrites it with the int as four bytes. Any failure is
     * silent, and readVersionFile then sees -1 or the value written before.
     */
    private void writeVersionFile(int version) {
        if (isSdCardMounted()) {
            File versionFile = new File(getDataDir(), ".version");
            FileOutputStream fis = null;
            DataOutputStream dis = null;
            try {
                if (!versionFile.exists()) {
                    versionFile.createNewFile();
                }
                if (versionFile.exists()) {
                    fis = new FileOutputStream(versionFile);
                    dis = new DataOutputStream(fis);
                    dis.writeInt(version);
                }
            } catch (Exception e) {
                // version file could not be written, ignore

            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds an archive in the auto folder and copies it to water.auto on external storage,
     * retrying the copy once. On success, .version receives the current data version and the
     * preference is then incremented. Example: local version 7 writes 7 to .version and leaves the
     * preference at 8, so the next non-first start-up sees 7 < 8 and backs up again.
     */
    public boolean autoBackup() {

        boolean result = false;
        AppInfo.log("AutoBackup");
        if (isSdCardMounted()) {
            if (createBackupArchive(getAutoDir())) {

                File targetFile = new File(getDataDir(), "water.auto");
                // The retry repeats the same copy once, immediately, with no delay between the two
                // attempts.
                result = copyFile(getBackupFile(getAutoDir()), targetFile, context);
                if (!result) {
                    // try again one more time
                    result = copyFile(getBackupFile(getAutoDir()), targetFile, context);
                }

                // do something to mark current auto bakup file's version.
                if (result) {
                    Preferences pre = new Preferences(context);
                    int ver = Preferences.getInstance(context).getDataVersion();
                    writeVersionFile(ver);
                    pre.setDataVersion(pre.getDataVersion() + 1);
                }
            }
        }
        return result;
    }

    /**
     * Deletes the live Water.db before checking for water.auto, so when storage is unmounted or no
     * copy exists, this returns false with the database already gone. Otherwise water.auto is
     * copied into the auto folder and unpacked over the live database, and the version bookkeeping
     * from autoBackup runs. That bookkeeping uses the data version as it stands after the restored
     * settings are applied, not the value from before the restore.
     */
    public boolean autoRestore() {
        boolean result = false;

        File currentDB = context.getDatabasePath("Water.db");
        // delete current database = reinstall
        if (currentDB.exists()) {
            currentDB.delete();
        }
        if (isSdCardMounted()) {
            File autoBak = new File(getDataDir(), "water.auto");
            if (autoBak.exists()) {
                if (copyFile(autoBak, getBackupFile(getAutoDir()), context)) {
                    result = restoreFromArchive(getAutoDir());
                    if (!result) {
                        Log.d(SyncManager.class.getSimpleName(),
                                "auto Restore:restore form bak file failed.");
                    } else {
                        Log.d(SyncManager.class.getSimpleName(), "auto Restore:succeed.");
                        Preferences pre = new Preferences(context);
                        // do something to mark current auto bakup file's
                        // version.
                        int ver = Preferences.getInstance(context).getDataVersion();

                        writeVersionFile(ver);

                        pre.setDataVersion(pre.getDataVersion() + 1);
                    }
                    // The auto folder is emptied only on the branch where copying into it
                    // succeeded.
                    deleteRecursively(getAutoDir());
                }
            }

        }
        return result;
    }

    /**
     * Does nothing when no archive is in the auto folder or Drive is unavailable. The result
     * arrives at GoogleDriveListener, whose 1003 branch, logged as auto backup, empties the auto
     * folder.
     */
    public void uploadAutoBackup() {
        if (getBackupFile(getAutoDir()).exists() && getDriveManager() != null) {
            String title = "water.auto";
            driveManager.upload(getBackupFile(getAutoDir()), title, true);
        }
    }

    /**
     * Builds the archive on the calling thread, then starts the upload; the outcome arrives later
     * through GoogleDriveListener. An archive failure, or an exception while starting the upload,
     * posts code 6 directly.
     */
    public void backupToGoogleDrive() {
        if (getDriveManager() == null) {
            handler.sendEmptyMessage(6);
        } else {
            showProgress(context.getString(R.string.backup_to) + " Google drive");
            Log.d("SyncManager", "Google Drive backup begain...");
            try {
                boolean result = createBackupArchive(getBackupDir());
                if (!result) {
                    Log.w("SyncManager", "generate compressed bak file failed");
                    handler.sendEmptyMessage(6);
                } else {
                    // enable cancel action
                    bindCancelKey();
                    getDriveManager().upload(getBackupFile(getBackupDir()),
                            "water.dw", false);
                }
            } catch (Exception e) {
                TrackerLog.reportException(context, e, false);
                handler.sendEmptyMessage(6);
            }
        }
    }

    /**
     * Downloads into the backup folder's water.dw; the listener's 1004 branch unpacks it, and
     * failing to start the download posts 8. The cancel key is bound before the call so the user
     * can stop the transfer.
     */
    public void restoreFromGoogleDrive() {
        if (getDriveManager() == null) {
            handler.sendEmptyMessage(8);
        } else {
            showProgress(context.getString(R.string.restore_from) + " Google drive");
            // enable cancel action
            bindCancelKey();
            Log.d("SyncManager", "Google drive restore begain...");
            try {
                getDriveManager().restore(getBackupFile(getBackupDir()), false);
            } catch (Exception e) {
                TrackerLog.reportException(context, e, false);
                handler.sendEmptyMessage(8);
            }
        }
    }

    /**
     * The archive is always built first. It is then uploaded at once when Dropbox is linked;
     * otherwise it waits in the backup folder while startLink runs with code 10, and onLinked
     * uploads it afterwards. A null manager or a failed archive goes straight to the failure
     * callback, which closes any dialog and shows a toast.
     */
    public void backupToDropbox() {
        if (getDropboxManager() == null) {
            dropboxCallback.onUploadFailed(new ErrorCodeException());
        } else {
            showProgress(context.getString(R.string.backup_to) + " Dropbox");
            Log.d("BACKUP", "Dropbox backup begain...");

            boolean result = createBackupArchive(getBackupDir());
            if (!result) {
                Log.w("BACKUP", "generate compressed bak file failed");
                dropboxCallback.onUploadFailed(new ErrorCodeException());
            } else {
                if(dropboxManager.isLinked()) {
                    dropboxManager.uploadFile(getBackupFile(getBackupDir()), "water.dw");
                } else {
                    // link first, then back up
                    dropboxManager.startLink(10);
                }

            }
        }
    }

    /**
     * Same pattern for restore: download at once when linked, otherwise startLink with code 11,
     * which onLinked answers with the download.
     */
    public void restoreFromDropbox() {
        if (getDropboxManager() == null) {
            dropboxCallback.onDownloadFailed(new ErrorCodeException());
        } else {
            showProgress(context.getString(R.string.restore_from) + " Dropbox");
            Log.d("BACKUP", "Dropbox restore begain...");
            if(dropboxManager.isLinked()) {
                dropboxManager.downloadFile(getBackupFile(getBackupDir()), "water.dw");
            } else {
                // link first, then restore
                dropboxManager.startLink(11);
            }
        }
    }

    /**
     * Closes the database so its file can be deleted, then removes Water.db and, if that worked,
     * water.auto. Returns false when either delete fails; a file that does not exist counts as
     * success. The .version file and water.dw on external storage are not touched.
     */
    public boolean clearData() {
        AppInfo.log("Setting/ClearData");
        boolean result = true;
        boolean dbresult = true;
        WaterDBManager.getInstance().closeDb();
        File oldData = context.getDatabasePath("Water.db");

        if (oldData.exists()) {
            dbresult = oldData.delete();
        }
        if (!dbresult) {
            result = false;
        } else {
            if (isSdCardMounted()) {
                File autoBak = new File(getDataDir(), "water.auto");
                if (autoBak.exists()) {
                    result = autoBak.delete();
                }
            }
        }
        return result;
    }

    /**
     * Receives Dropbox results and updates the dialog and toasts directly instead of going through
     * the handler's codes.
     */
    private SyncCallback dropboxCallback = new SyncCallback() {
        @Override
        public void onLinked(int nextAction) {
            TrackerLog.getInstance(context).logToService("dropbox login success:" + nextAction);
            // 10 and 11 are the nextAction codes that backupToDropbox and restoreFromDropbox pass
            // to startLink.
            if (nextAction == 10) {
                String title = context.getString(R.string.backup_to) + " Dropbox";
                showProgress(title);

                // backup to dropbox.
                dropboxManager.uploadFile(getBackupFile(getBackupDir()), "water.dw");

            } else if (nextAction == 11) {
                String title = context.getString(R.string.restore_from) + " Dropbox";
                showProgress(title);
                // restore from dropbox.
                dropboxManager.downloadFile(getBackupFile(getBackupDir()), "water.dw");
            }
        }

        @Override
        public void onLinkFailed(int nextAction, ErrorCodeException exception) {
            // fail.
            Log.d("BACKUP", "dropbox link failed or  user cancelled.");
            // A link failure only closes the dialog; an archive prepared for backup stays in the
            // backup folder.
            dismissProgress();
        }

        @Override
        public void onUploadSuccess() {
            // dropbox upload backup file success.
            deleteRecursively(getBackupDir());
            Log.d("BACKUP", "backup to dropbox succeed");
            // The last-backup time is stored as milliseconds since the epoch.
            Preferences.getInstance(context).setDropboxLastBackupTime(context, System.currentTimeMillis());
            Toast.makeText(context, R.string.backupsucceed, Toast.LENGTH_SHORT).show();
            dismissProgress();
        }

        @Override
        public void onDownloadSuccess() {
            // dropbox download succeed.
            // restore data from it
            // cache current data version
            int oldDataVer = Preferences.getInstance(context).getDataVersion();

            // try to restore
            boolean restored = restoreFromArchive(getBackupDir());
            if (restored) {
                // restore data version back
                Preferences.getInstance(context).setDataVersion(oldDataVer);
                Log.d("Restore", "restore from dropbox succeed");

                Preferences.getInstance(context).setDropboxLastRestoreTime(context, System.currentTimeMillis());
                Toast.makeText(context, R.string.restoresucceed, Toast.LENGTH_SHORT).show();
                reloadSettings();
            } else {
                Toast.makeText(context, R.string.restorefailed, Toast.LENGTH_SHORT).show();
            }
            dismissProgress();
        }

        @Override
        public void onUploadFailed(ErrorCodeException exception) {
            // dropbox upload backup failed.
            Log.d("BACKUP", "backup failed");
            Toast.makeText(context, R.string.backupfailed, Toast.LENGTH_SHORT).show();
            dismissProgress();
        }

        @Override
        public void onDownloadFailed(ErrorCodeException exception) {
            // dropbox download backup failed.
            Log.d("Restore", "restore failed");
            Toast.makeText(context, R.string.restorefailed, Toast.LENGTH_SHORT).show();
            dismissProgress();
        }
    };

    /*
     * databases directory of the old version, inside the app's data directory
     */
    private File getLegacyDbDir() {

        // Used when the cache folder cannot be obtained.
        String testResult = "/data/data/com.seltavio.drinkwaterpro/";
        File cacheFile = context.getCacheDir();
        if (cacheFile != null && cacheFile.exists()) {
            String cachePath = cacheFile.getAbsolutePath();

            // get first "/" in the cache path
            int startPos = cachePath.indexOf("/");

            // get last "/" in the cache path
            int endPos = cachePath.lastIndexOf("/");

            // strip the cache folder, keeping the app data path
            String appData = cachePath.substring(startPos, endPos + 1);
            // Example: a cache path /x/app/cache gives startPos 0 and endPos at the final slash,
            // so appData is /x/app/ and the returned folder is /x/app/databases.
            testResult = appData;
        }

        Log.d(SyncManager.class.getSimpleName(), "Application Data path:" + testResult);

        File fileDir = new File(testResult, "databases/");
        return fileDir;
    }

    /**
     * Scratch folder for automatic backups, cache/auto; each call checks for it and creates it if
     * it is missing.
     */
    private File getAutoDir() {
        File autoDir = new File(context.getCacheDir(), "/auto");
        if (!autoDir.exists()) {
            autoDir.mkdirs();
        }
        return autoDir;
    }

    /**
     * Scratch folder cache/backup, shared by manual, Drive and Dropbox operations, all of which
     * place their archive here as water.dw.
     */
    private File getBackupDir() {
        File backDir = new File(context.getCacheDir(), "/backup");
        if (!backDir.exists()) {
            backDir.mkdirs();
        }
        return backDir;
    }

    /**
     * External copy used by localBackup and localRestore, separate from water.auto.
     */
    private File getLocalBackupFile() {
        return new File(getDataDir(), "water.dw");
    }

    /**
     * Not cancelable, so the back key does not dismiss it; Drive operations add a key listener
     * through bindCancelKey instead. If the dialog cannot be created, the exception is dropped,
     * progressDialog keeps its earlier value, and the operation continues without a dialog.
     */
    private void showProgress(String message) {
        dismissProgress();
        try {
            progressDialog = ProgressDialog.show(context, null, message);
            progressDialog.setCancelable(false);
        } catch (Exception e) {
            // the dialog cannot be shown, go on without it
        }
    }

    /**
     * Must follow showProgress, since it attaches to the current dialog. A key event while the
     * Drive manager is not yet cancelled marks it cancelled, changes the message and consumes the
     * key; later events return false. The dialog stays open until onCancelled closes it.
     */
    private void bindCancelKey() {
        if (progressDialog != null) {
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean bResult = false;
                    GoogleDriveSync manager = getDriveManager();
                    if (manager != null && !manager.isCancelled()) {
                        progressDialog.setMessage(context.getString(R.string.cancelling));
                        manager.setCancelled(true);
                        bResult = true;
                    }
                    return bResult;
                }

            });
        }
    }

    /**
     * Errors from dismiss are printed and ignored.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Called after successful restores; it only sends NotificationScheduler's boot broadcast.
     */
    private void reloadSettings() {
        NotificationScheduler.sendBootBroadcast(context);
    }

    /**
     * Turns Drive results into handler codes and scratch-folder cleanup. Flags handled: 1001
     * manual backup, 1003 automatic backup and 1004 restore, as the log messages name them; any
     * other flag is ignored.
     */
    private class GoogleDriveListener implements DriveListener {

        @Override
        public void onUploadSucceeded(int flag) {
            switch (flag) {
                case 1001: {
                    handler.sendEmptyMessage(5);
                    Log.e("SyncManager", "backup to google drive succeed");
                    // The scratch archive is removed after success and failure alike.
                    deleteRecursively(getBackupDir());
                    break;
                }
                case 1003: {
                    Log.e("SyncManager", "auto backup to google drive succeed");
                    deleteRecursively(getAutoDir());
                    break;
                }
            }
        }

        @Override
        public void onUploadFailed(int flag, int errorCode) {
            switch (flag) {
                case 1001: {
                    GoogleAnalyticsHelper.sendEventWithDebug(context, "Google drive", "Push",
                            "error:" + errorCode, 0l);
                    handler.sendEmptyMessage(6);
                    Log.e("SyncManager", "backup to google drive failed.errorcode:" + errorCode);
                    deleteRecursively(getBackupDir());
                    break;
                }
                case 1003: {
                    GoogleAnalyticsHelper.sendEventWithDebug(context, "Google drive", "Auto Push",
                            "error:" + errorCode, 0l);
                    Log.e("SyncManager", "auto backup to google drive failed.errorcode:"
                            + errorCode);
                    deleteRecursively(getAutoDir());
                    break;
                }
            }
        }

        @Override
        public void onDownloadSucceeded(int operateFlag) {
            // Only the restore flag is handled. The downloaded water.dw in the backup folder is
            // unpacked on the callback's thread, the pre-restore data version is kept, and code 7
            // or 8 reports the result.
            switch (operateFlag) {
                case 1004: {
                    // google drive restore
                    // cache current data version
                    int oldDataVer = Preferences.getInstance(context).getDataVersion();
                    // try to restore
                    boolean restored = restoreFromArchive(getBackupDir());
                    if (!restored) {
                        handler.sendEmptyMessage(8);
                        Log.d(SyncManager.class.getSimpleName(),
                                "Google drive Restore:restore form bak file failed.");
                    } else {
                        // restore data version back
                        Preferences.getInstance(context).setDataVersion(oldDataVer);
                        handler.sendEmptyMessage(7);
                        Log.d(SyncManager.class.getSimpleName(), "Google drive Restore:succeed.");
                    }
                    deleteRecursively(getBackupDir());
                    break;
                }
            }
        }

        @Override
        public void onDownloadFailed(int flag, int errorCode) {
            switch (flag) {

                case 1004: {
                    GoogleAnalyticsHelper.sendEventWithDebug(context, "Google drive", "Auto Pull",
                            "error:" + errorCode, 0l);
                    handler.sendEmptyMessage(8);
                    Log.e("SyncManager", "auto restore from google drive failed.errorcode:"
                            + errorCode);
                    deleteRecursively(getBackupDir());
                    break;
                }
            }
        }

        @Override
        public void onCancelled(int flag) {
            switch (flag) {
                case 1001: {
                    GoogleAnalyticsHelper.sendEventWithDebug(context, "Google drive", "Push",
                            "Cancel", 0l);
                    Log.e("SyncManager", "backup to google drive cancelled.");
                    deleteRecursively(getBackupDir());
                    dismissProgress();
                    showToast(context.getString(R.string.gd_backup_cancelled));
                    break;
                }
                case 1004: {
                    GoogleAnalyticsHelper.sendEventWithDebug(context, "Google drive",
                            "Auto Pull", "Cancel", 0l);
                    Log.e("SyncManager", "auto restore from google drive cancelled.");
                    deleteRecursively(getBackupDir());
                    dismissProgress();
                    showToast(context.getString(R.string.gd_restore_cancelled));
                    break;
                }
            }
        }

    }
}
