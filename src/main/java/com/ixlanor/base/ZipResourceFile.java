package com.ixlanor.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads entries of a zip file, such as an APK or an OBB expansion file.
 */
public class ZipResourceFile {

    private final ZipFile zipFile;

    /**
     * The zip is opened at once, so a missing or unreadable file fails here with an IOException,
     * not on a later read.
     */
    public ZipResourceFile(String zipPath) throws IOException {
        zipFile = new ZipFile(zipPath);
    }

    /**
     * Returns null when the zip holds no entry at entryPath.
     */
    public InputStream getInputStream(String entryPath) throws IOException {
        ZipEntry entry = zipFile.getEntry(entryPath);
        if (entry == null) {
            return null;
        }
        return zipFile.getInputStream(entry);
    }
}
