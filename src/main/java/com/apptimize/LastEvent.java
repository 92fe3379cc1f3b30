/*
 * Four plain constants, NONE among them, with no fields or behavior attached.
 */
package com.apptimize;

/**
 * The last app-state event sent to the listeners, replayed to a listener added late.
 */
enum LastEvent {
    NONE,
    RESUMED,
    STOPPED,
    STARTED
}
