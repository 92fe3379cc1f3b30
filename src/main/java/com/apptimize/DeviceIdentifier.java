/*
 * Only the first call to load does any work, and it runs under the class lock: the file is read,
 * and if it is missing, blank or unreadable, a fresh UUID is made and written back. Readers then
 * get the value through the volatile field without taking the lock, so they see null until load
 * has finished. readFile and writeFile each close their stream in finally and ignore errors on
 * close.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The id of this device (install): a random UUID made on first start and kept in a file of the
 * app's no-backup directory. Also small null-safe helpers used with ids.
 */
final class DeviceIdentifier {
    private static volatile String deviceId;

    /** Loads the id from its file in the app's no-backup directory, or makes and stores one. */
    static synchronized void load(ContextInfo info) {
        // Once the id is set, later calls return here, so every start-up path may call load.
        if (deviceId != null) {
            return;
        }
        Context context = info.getContext();
        // The file is named after the class's fully qualified name, so renaming or moving the
        // class loses the stored id and a new one is made.
        File file = new File(context.getNoBackupFilesDir(), DeviceIdentifier.class.getName());
        String stored = readFile(file);
        // Blank content counts as missing, so an empty file is replaced with a new id and never
        // yields an empty id.
        if (stored == null || stored.trim().length() == 0) {
            stored = UUID.randomUUID().toString();
            // A failed write only logs a warning: the new id is still used for this process, but
            // the next start will make a different one.
            writeFile(file, stored);
        }
        // Trimming lets a file that ends in a newline or spaces give the same id as one without
        // them.
        deviceId = stored.trim();
    }

    private static void writeFile(File file, String text) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.warn(DeviceIdentifier.class.getSimpleName(), file.getPath(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // nothing left to release
                }
            }
        }
    }

    /** The device id, or null before {@link #load}. */
    static String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the same field as getDeviceId.
     */
    static String getId() {
        return deviceId;
    }

    /**
     * Equality that accepts null: two nulls are equal, and null never equals a non-null string.
     */
    static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    static boolean equalsSafe(String a, String b) {
        return areEqual(a, b);
    }

    /** The file's content as UTF-8 text, or null when it is missing, a directory or unreadable. */
    static String readFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads in 4096-byte chunks until end of stream and decodes only once the whole file
            // is in memory, so a multi-byte UTF-8 character split across two chunks still decodes
            // correctly.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing left to release
                }
            }
        }
    }
}
