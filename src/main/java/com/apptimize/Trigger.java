/*
 * Contract for an object that reports whether it is active and handles an event for an
 * ActivityCallbacks target.
 */
package com.apptimize;

public interface Trigger {
    boolean isActive();
    void onEvent(ActivityCallbacks target);
}
