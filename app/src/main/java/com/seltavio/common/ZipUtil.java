/*
 * Writes a list of files into one archive under their bare names and reads entries back into a
 * folder. zip and extract both stream through the shared 8 KB copy loop and close their streams in
 * finally blocks, so a failed copy still releases the files.
 */
package com.seltavio.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Flat zip archives: each file is stored under its own name.
 */
public class ZipUtil {

    public static void zip(List<File> files, File zipFile) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (File file : files) {
                // Only the file name is stored, so two files with the same name from different
                // folders make ZipOutputStream throw a duplicate-entry ZipException.
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        } finally {
            out.close();
        }
    }

    /**
     * Extracts every entry into the folder.
     */
    public static void unzip(File zipFile, String folder) throws ZipException, IOException {
        extract(zipFile, folder, null);
    }

    /**
     * Extracts only the entry with that name; returns the extracted files (none when it is
     * absent).
     */
    public static ArrayList<File> unzipEntry(File zipFile, String folder, String entryName) throws ZipException, IOException {
        return extract(zipFile, folder, entryName);
    }

    private static ArrayList<File> extract(File zipFile, String folder, String entryName) throws IOException {
        ArrayList<File> result = new ArrayList<File>();
        File dir = new File(folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // With a null name every file entry is taken; otherwise only entries whose full
                // stored name equals it. Directory entries are always skipped, since only files
                // are written.
                if (entry.isDirectory() || (entryName != null && !entryName.equals(entry.getName()))) {
                    continue;
                }
                // A file already at the target is overwritten by FileOutputStream.
                File target = new File(dir, entry.getName());
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                    out.close();
                }
                // Added only after its copy finished, so a failed entry never appears in the
                // result; the exception leaves the loop instead.
                result.add(target);
            }
        } finally {
            zip.close();
        }
        return result;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end; only the count actually read is written, so a short last
        // block adds no stale bytes.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
