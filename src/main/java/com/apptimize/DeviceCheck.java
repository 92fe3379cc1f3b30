/*
 * Two static checks that read the environment on every call; neither result is cached.
 */
package com.apptimize;

import android.os.Build;

/**
 * Device checks of the hooking engine.
 */
public class DeviceCheck {
    /**
     * Hooking patches runtime method entries; it is blocked on a virtual machine other than the
     * device runtime (a runtime that reports no boot class path), and while a debugger is attached.
     */
    public static boolean isHookingBlocked() {
        // Either condition alone blocks hooking, so a debugger attached later turns the result to
        // true on the next call.
        return System.getenv("BOOTCLASSPATH") == null || android.os.Debug.isDebuggerConnected();
    }

    /**
     * OEM devices are supported once their vendor interface is separated from the framework (API 26).
     */
    public static boolean isVendorSupported() {
        // For example, API 25 gives false, while API 26 and above give true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
