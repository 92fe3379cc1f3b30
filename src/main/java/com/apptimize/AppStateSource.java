/*
 * Lets a listener register for the app's foreground and background events.
 */
package com.apptimize;

/**
 * A source of app foreground/background events.
 */
public interface AppStateSource {
    void register(LifecycleCallbacks listener);
}
