package com.seltavio.drinkwaterpro.backup;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Does under Robolectric what the platform's native file backup code does for FileBackupHelper and
 * SharedPreferencesBackupHelper: each named file that exists is written as one entity under its
 * key, and a restored entity is written back to its file.
 */
@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class NativeFileBackupHelper {

    @Implementation
    protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState, String[] files, String[] keys) throws IOException {
        for (int i = 0; i < files.length; i++) {
            File file = new File(files[i]);
            if (file.isFile()) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                data.writeEntityHeader(keys[i], bytes.length);
                data.writeEntityData(bytes, bytes.length);
            }
        }
    }

    @Implementation
    protected boolean writeFile(File f, BackupDataInputStream in) throws IOException {
        f.getParentFile().mkdirs();
        byte[] bytes = new byte[in.size()];
        int read = 0;
        while (read < bytes.length) {
            read += in.read(bytes, read, bytes.length - read);
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return true;
    }
}
