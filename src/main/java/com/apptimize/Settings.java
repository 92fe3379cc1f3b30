/*
 * Immutable per-process flags, with a guard that throws when the process is not enabled.
 */
package com.apptimize;

/**
 * This process's role in the SDK: whether it owns the SDK's state (the app's main process) and
 * may write caches. Work that only the owning process may do checks it first.
 */
public class Settings {
    /** Fall-through switch of the message routers; never set. */
    static boolean flag;

    private final boolean enabled;
    private final boolean cacheAllowed;

    public Settings(boolean enabled, boolean cacheAllowed) {
        // Both flags are fixed here; no method changes them later.
        this.enabled = enabled;
        this.cacheAllowed = cacheAllowed;
    }

    /** True when this process owns the SDK's state. */
    public boolean isEnabled() {
        return enabled;
    }

    /** True when downloaded content may be stored without being asked for first. */
    public boolean isCacheAllowed() {
        return cacheAllowed;
    }

    /** Throws when this process does not own the SDK's state. */
    public void check() {
        if (!enabled) {
            // Callers that must run only in the owning process call check or validate first; both
            // throw IllegalStateException carrying this class's simple name.
            throw new IllegalStateException(Settings.class.getSimpleName());
        }
    }

    /** Same check as {@link #check()}, before loading content. */
    public void validate() {
        check();
    }
}
