/*
 * Delegates entirely to HookRegistry.ensureActive and holds no state of its own.
 */
package com.apptimize;

/**
 * Runs once the hooks are installed: the self-test flag set by the probe is cleared again while
 * hooking is not yet active.
 */
public class PostInstall {
    public static void run() {
        HookRegistry.ensureActive();
    }
}
