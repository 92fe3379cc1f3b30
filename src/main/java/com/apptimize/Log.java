/*
 * Every public method funnels into write, which drops a message whose priority is below level and
 * otherwise prints it through android.util.Log.println. The many names are aliases over five
 * priorities: trace and verbose map to VERBOSE; d, debug and fine to DEBUG; i, info, notice and
 * status to INFO; the warn variants to WARN; error, exception and severe to ERROR.
 */
package com.apptimize;

/**
 * The SDK's log wrapper over android.util.Log. Messages below {@link #level} are dropped.
 */
public final class Log {
    /** Lowest android.util.Log priority that is written. */
    static volatile int level = android.util.Log.VERBOSE;

    /**
     * The cut-off comes straight from the option's priority; for example, a WARN priority drops
     * debug and info messages.
     */
    static void setLevel(ApptimizeOptions.LogLevel logLevel) {
        level = logLevel.priority;
    }

    static boolean isLoggable(int priority) {
        // Android priorities rise from VERBOSE to ERROR, so with level DEBUG a VERBOSE message
        // fails the check and an ERROR message passes.
        return priority >= level;
    }

    private static void write(int priority, String tag, String msg, Throwable t) {
        // The check comes first, so no stack-trace string is built for a dropped message.
        if (!isLoggable(priority)) {
            return;
        }
        // With a throwable, the stack trace follows the message on a new line; a null message
        // shows as "null" in both branches.
        String text = t == null ? String.valueOf(msg) : msg + "\n" + android.util.Log.getStackTraceString(t);
        // A null tag becomes the string "null".
        android.util.Log.println(priority, String.valueOf(tag), text);
    }

    public static void trace(String tag, String msg) { write(android.util.Log.VERBOSE, tag, msg, null); }
    public static void trace(String tag, String msg, Throwable t) { write(android.util.Log.VERBOSE, tag, msg, t); }
    public static void verbose(String tag, String msg) { write(android.util.Log.VERBOSE, tag, msg, null); }
    public static void verbose(String tag, String msg, Throwable t) { write(android.util.Log.VERBOSE, tag, msg, t); }
    public static void d(String tag, String msg) { write(android.util.Log.DEBUG, tag, msg, null); }
    public static void debug(String tag, String msg) { write(android.util.Log.DEBUG, tag, msg, null); }
    public static void debug(String tag, String msg, Throwable t) { write(android.util.Log.DEBUG, tag, msg, t); }
    public static void fine(String tag, String msg) { write(android.util.Log.DEBUG, tag, msg, null); }
    public static void i(String tag, String msg, Throwable t) { write(android.util.Log.INFO, tag, msg, t); }
    public static void info(String tag, String msg) { write(android.util.Log.INFO, tag, msg, null); }
    public static void info(String tag, String msg, Throwable t) { write(android.util.Log.INFO, tag, msg, t); }
    public static void notice(String tag, String msg) { write(android.util.Log.INFO, tag, msg, null); }
    public static void status(String tag, String msg) { write(android.util.Log.INFO, tag, msg, null); }
    public static void warn(String tag, String msg) { write(android.util.Log.WARN, tag, msg, null); }
    public static void warn(String tag, String msg, Throwable t) { write(android.util.Log.WARN, tag, msg, t); }
    public static void warnInvalid(String tag, String msg) { write(android.util.Log.WARN, tag, msg, null); }
    public static void warnUnexpected(String tag, String msg) { write(android.util.Log.WARN, tag, msg, null); }
    public static void error(String tag, String msg) { write(android.util.Log.ERROR, tag, msg, null); }
    public static void error(String tag, String msg, Throwable t) { write(android.util.Log.ERROR, tag, msg, t); }
    public static void exception(String tag, String msg, Throwable t) { write(android.util.Log.ERROR, tag, msg, t); }
    public static void severe(String tag, String msg) { write(android.util.Log.ERROR, tag, msg, null); }
}
