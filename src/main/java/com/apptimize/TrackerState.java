/*
 * The four stages of the app's foreground tracking: INITIAL, STARTED, STOP_PENDING and STOPPED.
 */
package com.apptimize;

/**
 * Foreground state of the app, as ActivityStateTracker follows it.
 */
enum TrackerState {
    INITIAL,
    STARTED,
    STOP_PENDING,
    STOPPED
}
