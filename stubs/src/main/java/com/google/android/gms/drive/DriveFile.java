// Stands in for Google Play services (Drive): a file of the app folder; its bytes are the local file
// named by its id, its metadata the ".properties" file beside it.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;
import java.io.IOException;

public class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    private final File folder;
    private final DriveId id;

    DriveFile(File folder, DriveId id) {
        this.folder = folder;
        this.id = id;
    }

    /** Write-only contents go to a scratch file that replaces the file's bytes on commit. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        File file = new File(folder, id.id);
        if (!file.isFile()) {
            return DriveApi.contentsResult(null, 1502);
        }
        try {
            File scratch = mode == MODE_WRITE_ONLY ? File.createTempFile("contents", ".tmp", folder) : null;
            return DriveApi.contentsResult(new DriveContents(file, scratch, mode), 0);
        } catch (IOException e) {
            return DriveApi.contentsResult(null, 8);
        }
    }

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
