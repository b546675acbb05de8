// Stand-in for the Dropbox Core SDK's DbxFiles (2.0-beta API) over the account's local folder. Each file's
// current rev is kept beside it under .rev/; every upload gives a new rev, and only the current rev is
// kept for download.
package com.dropbox.core.v2;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DbxFiles {
    private final File account;

    DbxFiles(File account) {
        this.account = account;
    }

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(path);
    }

    public DownloadBuilder downloadBuilder(String path) {
        return new DownloadBuilder(path);
    }

    public Metadata getMetadata(String path) throws DbxException {
        try {
            return new FileMetadata(currentRev(path));
        } catch (IOException e) {
            throw new DbxException(e.getMessage(), e);
        }
    }

    private File file(String path) {
        return new File(account, path.startsWith("/") ? path.substring(1) : path);
    }

    private File revFile(String path) {
        return new File(new File(account, ".rev"), path.startsWith("/") ? path.substring(1) : path);
    }

    private String currentRev(String path) throws DbxException, IOException {
        File rev = revFile(path);
        // A folder also fails here as not found, whereas Dropbox's getMetadata returns folder
        // metadata for it.
        if (!file(path).isFile() || !rev.isFile()) throw new DbxException("path/not_found/ " + path);
        return new String(Files.readAllBytes(rev.toPath()), StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    }

    public static final class WriteMode {
        public static final WriteMode overwrite = new WriteMode();

        private WriteMode() {
        }
    }

    public static class Metadata {
    }

    public static class FileMetadata extends Metadata {
        public final String rev;

        public FileMetadata(String rev) {
            this.rev = rev;
        }
    }

    public class UploadBuilder {
        private final String path;
        private WriteMode mode;

        UploadBuilder(String path) {
            this.path = path;
        }

        public UploadBuilder mode(WriteMode mode) {
            // The mode is stored but never read, so every upload replaces the file; Dropbox's
            // default mode, add, does not overwrite an existing file.
            this.mode = mode;
            return this;
        }

        /** Writes the file (mode overwrite replaces an existing one) and gives it the next rev. */
        public FileMetadata run(InputStream in) throws DbxException, IOException {
            File target = file(path);
            File rev = revFile(path);
            long next = 1;
            if (rev.isFile()) next = Long.parseLong(new String(Files.readAllBytes(rev.toPath()), StandardCharsets.UTF_8), 16) + 1;
            target.getParentFile().mkdirs();
            rev.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
            String newRev = String.format("%09x", next);
            Files.write(rev.toPath(), newRev.getBytes(StandardCharsets.UTF_8));
            return new FileMetadata(newRev);
        }
    }

    public class DownloadBuilder {
        private final String path;
        private String rev;

        DownloadBuilder(String path) {
            this.path = path;
        }

        public DownloadBuilder rev(String rev) {
            this.rev = rev;
            return this;
        }

        public FileMetadata run(OutputStream out) throws DbxException, IOException {
            String current = currentRev(path);
            // Only the current rev can be downloaded in this stub, while Dropbox also serves a
            // file's earlier revs.
            if (rev != null && !rev.equals(current)) throw new DbxException("path/not_found/ " + path + " rev " + rev);
            try (InputStream in = new FileInputStream(file(path))) {
                copy(in, out);
            }
            return new FileMetadata(current);
        }
    }
}
