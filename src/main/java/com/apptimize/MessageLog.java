/*
 * Keeps the last MAX_MESSAGES entries in a shared static list, locking on the list itself, and
 * echoes each entry to the verbose log.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Short in-memory history of notable SDK actions (newest last), kept for diagnostics.
 */
final class MessageLog {
    static final int MAX_MESSAGES = 50;
    private static final List<String> messages = new ArrayList<String>();

    static void record(String message) {
        synchronized (messages) {
            // When the list is full the oldest entry, at index 0, is removed first, so after 51
            // records the list holds records 2 through 51.
            if (messages.size() >= MAX_MESSAGES) {
                messages.remove(0);
            }
            messages.add(message);
        }
        // Logged after the lock is released, so other recorders do not wait on the logging call.
        Log.verbose(MessageLog.class.getSimpleName(), message);
    }
}
