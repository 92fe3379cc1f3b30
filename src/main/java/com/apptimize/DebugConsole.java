/*
 * The static instance acts as an on switch: print forwards to it, and write logs at info level
 * under TAG.
 */
package com.apptimize;

/**
 * Console for debug messages; prints only while an instance is installed.
 */
public class DebugConsole {

    private static final String TAG = DebugConsole.class.getSimpleName();

    public static volatile DebugConsole instance;

    public static void print(String message) {
        // Read once into a local, so clearing the instance between the check and the call cannot
        // cause a null dereference.
        DebugConsole console = instance;
        if (console != null) {
            console.write(message);
        }
    }

    protected void write(String message) {
        android.util.Log.i(TAG, message);
    }
}
