// Stands in for Google Play services (Drive): the opened bytes of a file of the app folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DriveContents {
    File file;
    private final File scratch;
    private final int mode;
    private Closeable stream;

    DriveContents(File file, File scratch, int mode) {
        this.file = file;
        this.scratch = scratch;
        this.mode = mode;
    }

    public InputStream getInputStream() {
        if (mode != DriveFile.MODE_READ_ONLY) {
            throw new IllegalStateException("contents not opened for reading");
        }
        try {
            InputStream in = new FileInputStream(file);
            stream = in;
            return in;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public OutputStream getOutputStream() {
        if (mode != DriveFile.MODE_WRITE_ONLY) {
            throw new IllegalStateException("contents not opened for writing");
        }
        try {
            OutputStream out = new FileOutputStream(scratch);
            stream = out;
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void discard(GoogleApiClient client) {
        close();
        if (scratch != null) {
            scratch.delete();
        }
    }

    /**
     * Unlike the real API, which hands changes to the Drive service and completes later, commit
     * finishes here on the calling thread: it moves the scratch file over the local file and
     * merges the change set into its .properties file.
     */
    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
        close();
        try {
            if (scratch != null) {
                Files.move(scratch.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (changeSet != null) {
                Metadata.update(file, changeSet);
            }
            return new PendingResult<>(new Status(0));
        } catch (IOException e) {
            return new PendingResult<>(new Status(8));
        }
    }

    private void close() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
        }
    }
}
