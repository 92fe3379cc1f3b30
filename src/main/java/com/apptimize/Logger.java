/*
 * Static facade that forwards every call to the matching Log method, so the level filter and the
 * output format are those of Log. Overloads that take an Object category turn it into a tag with
 * String.valueOf before forwarding.
 */
package com.apptimize;

/**
 * Second log wrapper of the SDK (same sink and level as {@link Log}). Some callers pass a
 * category object (a log level or category constant) in place of a tag: its name is the tag.
 */
public final class Logger {
    /**
     * String.valueOf gives an enum constant's name, and "null" for a null category.
     */
    private static String tag(Object category) {
        return String.valueOf(category);
    }

    public static void trace(String tag, String msg) { Log.trace(tag, msg); }
    public static void trace(String tag, String msg, Throwable t) { Log.trace(tag, msg, t); }
    public static void verbose(String tag, String msg) { Log.verbose(tag, msg); }
    public static void debug(String tag, String msg) { Log.debug(tag, msg); }
    public static void debug(String tag, String msg, Throwable t) { Log.debug(tag, msg, t); }
    /**
     * The overload is chosen by static type: a String argument picks the tag overload, and any
     * other object picks this one.
     */
    public static void debug(Object category, String msg) { Log.debug(tag(category), msg); }
    public static void info(String tag, String msg) { Log.info(tag, msg); }
    public static void info(Object category, String msg) { Log.info(tag(category), msg); }
    /**
     * logMessage writes at INFO, the same as info.
     */
    public static void logMessage(String tag, String msg) { Log.info(tag, msg); }
    public static void notice(String tag, String msg) { Log.notice(tag, msg); }
    public static void warn(String tag, String msg) { Log.warn(tag, msg); }
    public static void warn(String tag, String msg, Throwable t) { Log.warn(tag, msg, t); }
    public static void warn(Object category, String msg) { Log.warn(tag(category), msg); }
    /**
     * warnException is the same as warn with a throwable.
     */
    public static void warnException(String tag, String msg, Throwable t) { Log.warn(tag, msg, t); }
    public static void error(String tag, String msg) { Log.error(tag, msg); }
    public static void error(String tag, String msg, Throwable t) { Log.error(tag, msg, t); }
    public static void error(Object category, String msg) { Log.error(tag(category), msg); }
    /**
     * errorException, exception and logException all write at ERROR with the stack trace.
     */
    public static void errorException(String tag, String msg, Throwable t) { Log.error(tag, msg, t); }
    public static void exception(String tag, String msg, Throwable t) { Log.exception(tag, msg, t); }
    public static void logException(String tag, String msg, Throwable t) { Log.exception(tag, msg, t); }
    /**
     * log always writes at ERROR, whatever the category, so the category sets only the tag.
     */
    public static void log(Object category, String msg, Throwable t) { Log.error(tag(category), msg, t); }
    public static void severe(String tag, String msg) { Log.severe(tag, msg); }
}
