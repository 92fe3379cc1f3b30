package com.apptimize;

/**
 * Stand-in for the native side's set-up before a hooking library is loaded: it counts the load
 * attempts of this process and logs each one.
 */
public class NativeSetup {
    private static int attempts;

    public static synchronized void prepare(ExecutionContext context) {
        attempts++;
        Logger.debug(NativeSetup.class.getSimpleName(), String.valueOf(attempts));
    }
}
