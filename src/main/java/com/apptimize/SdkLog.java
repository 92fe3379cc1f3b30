/*
 * Static logging facade whose four levels pass their arguments unchanged to the matching Logger
 * methods.
 */
package com.apptimize;

/**
 * Log calls of the view collectors; they go to {@link Logger}.
 */
public class SdkLog {
    public static void debug(String tag, String msg, Throwable t) {
        Logger.debug(tag, msg, t);
    }

    public static void info(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Logger.warn(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Logger.error(tag, msg, t);
    }
}
