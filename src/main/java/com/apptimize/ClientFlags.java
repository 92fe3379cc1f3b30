package com.apptimize;

/**
 * Build-time switches of the SDK client.
 */
public final class ClientFlags {
    /** Developer (pairing) mode can never be turned on. */
    public static boolean disableDeveloperMode = false;
    /** Caches are kept in the directory shared by all processes of the app. */
    public static boolean useSharedDirectory = false;
    /** Switch read by the view tracker. */
    public static boolean j = false;
}
