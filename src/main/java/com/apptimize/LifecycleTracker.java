/*
 * Interface with three operations: adding a lifecycle listener, registering hooks on an activity,
 * and dispatching an event to a view listener.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Source of activity lifecycle events.
 */
public interface LifecycleTracker {
    void addListener(ActivityLifecycleListener listener);

    void registerActivityHooks(Activity activity);

    void dispatchEvent(ActivityViewListener listener);
}
