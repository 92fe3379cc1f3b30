/*
 * Static helpers that send verbose messages under this class's tag. log appends the subject's
 * string form to the message; logView appends the view's class name.
 */
package com.apptimize;

import android.view.View;

/**
 * Verbose trace of view-tracker work, sent to {@link Logger}.
 */
public class TraceLog {
    private static final String TAG = TraceLog.class.getSimpleName();

    public static void log(String message, Object subject) {
        Logger.verbose(TAG, message + subject);
    }

    public static void logView(String message, View view) {
        // With a null view the expression yields null, which string concatenation renders as
        // "null".
        Logger.verbose(TAG, message + (view == null ? null : view.getClass().getName()));
    }
}
