package com.apptimize;

/**
 * Build-time switches of the SDK client.
 */
public final class ClientFlags {
    /** Developer (pairing) mode can never be turned on. */
    public static boolean disableDeveloperMode = false;
    /** Caches are kept in the directory shared by all processes of the app. */
    public static boolean useSharedDirectory = false;
    /** The view tracker checks the call stack of each setter call on a tracked view (it only logs). */
    public static boolean verifyCallStacks = false;
}
