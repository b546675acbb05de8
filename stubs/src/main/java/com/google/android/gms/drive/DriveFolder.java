// Stands in for Google Play services (Drive): the app folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DriveFolder {
    private final File folder;

    DriveFolder(File folder) {
        this.folder = folder;
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        // Ids here are random UUIDs made on the device, where the real API gets them from the
        // Drive service.
        DriveId id = new DriveId(UUID.randomUUID().toString());
        contents.file = new File(folder, id.id);
        PendingResult<Status> committed = contents.commit(client, changeSet);
        final Status status = committed.await();
        final DriveFile file = status.isSuccess() ? new DriveFile(folder, id) : null;
        return new PendingResult<DriveFileResult>(new DriveFileResult() {
            @Override
            public DriveFile getDriveFile() {
                return file;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    /**
     * Only files that have a .properties file are listed, so a file committed without a change set
     * is never found, unlike the real API, which queries every child.
     */
    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        final List<Metadata> found = new ArrayList<>();
        File[] files = folder.listFiles();
        int statusCode = 0;
        try {
            for (File f : files) {
                if (f.getName().endsWith(Metadata.SUFFIX)) {
                    String id = f.getName().substring(0, f.getName().length() - Metadata.SUFFIX.length());
                    Metadata metadata = Metadata.load(new File(folder, id), new DriveId(id));
                    if (query.matches(metadata)) {
                        found.add(metadata);
                    }
                }
            }
        } catch (IOException e) {
            statusCode = 8;
        }
        final Status status = new Status(statusCode);
        return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult() {
            @Override
            public MetadataBuffer getMetadataBuffer() {
                return new MetadataBuffer(found);
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }
}
