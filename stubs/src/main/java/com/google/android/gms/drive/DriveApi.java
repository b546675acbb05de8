// Stands in for Google Play services (Drive): the Drive API entry points.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public class DriveApi {
    DriveApi() {
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new DriveFile(Drive.appFolder(client), id);
    }

    public DriveFolder getAppFolder(GoogleApiClient client) {
        return new DriveFolder(Drive.appFolder(client));
    }

    /** New contents are written to a scratch file until DriveFolder.createFile gives them a file. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        try {
            File scratch = File.createTempFile("contents", ".tmp", Drive.appFolder(client));
            return contentsResult(new DriveContents(null, scratch, DriveFile.MODE_WRITE_ONLY), 0);
        } catch (IOException e) {
            return contentsResult(null, 8);
        }
    }

    /** The folder is the only copy, so there is nothing to fetch. */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }

    static PendingResult<DriveContentsResult> contentsResult(final DriveContents contents, final int statusCode) {
        return new PendingResult<DriveContentsResult>(new DriveContentsResult() {
            @Override
            public DriveContents getDriveContents() {
                return contents;
            }

            @Override
            public Status getStatus() {
                return new Status(statusCode);
            }
        });
    }

    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    public interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }
}
