package com.seltavio.drinkwaterpro.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up two preference files and the Water.db database file through BackupAgentHelper.
 */
public class WaterBackupAgent extends BackupAgentHelper
{
    // An arbitrary string used within the BackupAgentHelper implementation to
    // identify the SharedPreferenceBackupHelper's data.
    static final String PREF_BACKUP_KEY2 = "User_Preference";
    static final String PREF_BACKUP_KEY3 = "App_Preference";
    /**
     * These keys tag each helper's data inside stored backups; renaming one leaves data in older
     * backups unmatched on restore.
     */
    static final String DB_BACKUP_KEY = "db_file";
    static private String dbPath = "";

	@Override
	public void onCreate() {
		super.onCreate();
        // FileBackupHelper names files relative to getFilesDir(); the databases folder is its sibling.
        dbPath = "../databases/Water.db";
        SharedPreferencesBackupHelper helper2 =
                new SharedPreferencesBackupHelper(this, "finalConstant");
        addHelper(PREF_BACKUP_KEY2, helper2);

        SharedPreferencesBackupHelper helper3 =
                new SharedPreferencesBackupHelper(this, "com.seltavio.drinkwaterpro_preferences");
        addHelper(PREF_BACKUP_KEY3, helper3);

        FileBackupHelper motherHelper = new FileBackupHelper(this, dbPath);
        addHelper(DB_BACKUP_KEY, motherHelper);
	}

}
