/*
 * Sends trace marks and values to the verbose log, under the class's simple name.
 */
package com.apptimize;

/**
 * Internal trace hook: marks and values the SDK notes on its way, written to the verbose log.
 */
final class Analytics {
    static final String TAG = Analytics.class.getSimpleName();

    static void track(String mark) {
        Log.verbose(TAG, mark);
    }

    static void log(String message) {
        Log.verbose(TAG, message);
    }

    static void logValue(String name, long value) {
        // Joined with no separator: name "count" and value 5 log as count5.
        Log.verbose(TAG, name + value);
    }
}
