package com.apptimize;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Files of cached payloads in the app's cache directory.
 */
final class CacheFiles {
    private CacheFiles() {
    }

    static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }

    static File getCacheFile(Context context, String name) {
        return new File(getCacheDirectory(context), name);
    }

    /**
     * Reads a cached payload once: the file is removed after it is read.
     */
    static TimestampedPayload loadCache(Context context, ExecutionContext config, String name) {
        File file = getCacheFile(context, name);
        TimestampedPayload payload = read(file);
        if (file.exists() && !file.delete()) {
            Logger.warn(CacheFiles.class.getSimpleName(), file.getPath());
        }
        return payload;
    }

    /**
     * Reads the latest cached payload and keeps the file.
     */
    static TimestampedPayload loadLatestCache(Context context, ExecutionContext config, String name) {
        return read(getCacheFile(context, name));
    }

    private static TimestampedPayload read(File file) {
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new TimestampedPayload(new Date(file.lastModified()), out.toString("UTF-8"));
        } catch (IOException e) {
            Logger.warn(CacheFiles.class.getSimpleName(), file.getPath(), e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
