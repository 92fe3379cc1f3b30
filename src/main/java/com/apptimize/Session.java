/*
 * Keeps two bounded lists, recorded entries and error codes, each under its own lock, and logs
 * every addition at debug level. When a list holds MAX_ENTRIES items, the oldest is dropped before
 * the next one is added.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records the SDK's own diagnostics (errors, conflicts, cache and certificate info) for this run.
 * Keeps the most recent entries in memory and writes each to the log.
 */
public class Session {
    private static final String TAG = Session.class.getSimpleName();
    static final int MAX_ENTRIES = 100;

    /** One recorded diagnostic. */
    public static final class Entry {
        public final Keys key;

        Entry(Keys key, Object value, long time) {
            this.key = key;
        }
    }

    private final List<Entry> entries = new ArrayList<Entry>();
    private final List<ErrorCode> errors = new ArrayList<ErrorCode>();

    public void record(Keys key) {
        record(key, null);
    }

    public void record(Keys key, Object value) {
        synchronized (entries) {
            // With 100 entries, the 101st record removes index 0 first, so the list never exceeds
            // 100.
            if (entries.size() >= MAX_ENTRIES) {
                entries.remove(0);
            }
            entries.add(new Entry(key, value, System.currentTimeMillis()));
        }
        // Logging happens outside the lock; a Throwable value is logged with its stack trace.
        if (value instanceof Throwable) {
            Log.debug(TAG, String.valueOf(key), (Throwable) value);
        } else {
            Log.debug(TAG, key + " " + value);
        }
    }

    public void reportError(ErrorCode code) {
        synchronized (errors) {
            if (errors.size() >= MAX_ENTRIES) {
                errors.remove(0);
            }
            errors.add(code);
        }
        Log.debug(TAG, String.valueOf(code));
    }

    public void reportError(String tag, String message, String detail) {
        // Goes into the entries list under Keys.ERROR, not into the error-code list.
        record(Keys.ERROR, tag + " " + message + " " + detail);
    }

    public List<Entry> getEntries() {
        synchronized (entries) {
            // A snapshot taken under the lock; later records never show in it.
            return Collections.unmodifiableList(new ArrayList<Entry>(entries));
        }
    }
}
