package com.seltavio.common;

import android.content.Context;

import java.io.File;

/**
 * The app's folders for cached files and logs: on external storage when there is some, else in
 * the app's own files folder.
 */
public class StorageDirs {

    public static String getStorageDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getDirectory(Context context) {
        return getStorageDir(context);
    }

    public static File getLogDir(Context context) {
        File dir = new File(getStorageDir(context), "log");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
