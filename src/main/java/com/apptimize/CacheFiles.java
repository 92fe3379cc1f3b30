/*
 * Maps a name to a file in the context's cache directory and reads it as a payload stamped with
 * the file's modification time. loadCache consumes the file, while loadLatestCache leaves it in
 * place for later reads.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.Date;

/**
 * Files of cached payloads in the app's cache directory.
 */
final class CacheFiles {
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
        // The content is read before the delete, so the payload survives removal of the file.
        TimestampedPayload payload = read(file);
        // A failed delete is only logged: the payload is still returned, and the same file may be
        // read again next time.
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
        String content = DeviceIdentifier.readFile(file);
        // Null when readFile returns null; otherwise the date comes from lastModified.
        return content != null ? new TimestampedPayload(new Date(file.lastModified()), content) : null;
    }
}
