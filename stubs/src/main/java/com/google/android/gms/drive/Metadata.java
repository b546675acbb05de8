// Stands in for Google Play services (Drive): the metadata of a file of the app folder, kept in a
// ".properties" file beside its bytes.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

public class Metadata {
    static final String SUFFIX = ".properties";

    private final DriveId driveId;
    private final Properties properties;
    private final Date modified;

    private Metadata(DriveId driveId, Properties properties, Date modified) {
        this.driveId = driveId;
        this.properties = properties;
        this.modified = modified;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public Date getModifiedDate() {
        return modified;
    }

    public String getTitle() {
        return properties.getProperty("title");
    }

    public String getMimeType() {
        return properties.getProperty("mimeType");
    }

    static Metadata load(File file, DriveId id) throws IOException {
        // The modified date is the local file's timestamp, and File.lastModified gives 0 (the
        // epoch) when the bytes file is missing, not a date kept by Drive.
        return new Metadata(id, read(file), new Date(file.lastModified()));
    }

    static void update(File file, MetadataChangeSet changeSet) throws IOException {
        Properties properties = read(file);
        properties.putAll(changeSet.values);
        try (OutputStream out = new FileOutputStream(file.getPath() + SUFFIX)) {
            properties.store(out, null);
        }
    }

    private static Properties read(File file) throws IOException {
        Properties properties = new Properties();
        File metadata = new File(file.getPath() + SUFFIX);
        if (metadata.exists()) {
            try (InputStream in = new FileInputStream(metadata)) {
                properties.load(in);
            }
        }
        return properties;
    }
}
