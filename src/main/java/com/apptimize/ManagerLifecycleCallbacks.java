/*
 * Forwards activity lifecycle events to an ExperimentManager. Starts and resumes restart the event
 * store's timeline and raise the manager's active count. Stops pause the timeline and the uploader
 * and lower the count. Every callback does nothing once the manager's shutdown flag is set, so a
 * shut-down manager is never touched again.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;

/**
 * Implements Application lifecycle callbacks
 */
class ManagerLifecycleCallbacks implements LifecycleCallbacks {

    final ExperimentManager manager;

    ManagerLifecycleCallbacks(final ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onStopped() {
        if (manager.shutdown) {
            return;
        }

        // Pause recording the timeline
        manager.eventStore.onStop();
        // Pause reporting
        manager.uploader.pause();
        // Remove this visible session
        manager.adjustActiveCount(-1);
    }

    @Override
    public void onResumed(final Activity activity) {
        if (manager.shutdown) {
            return;
        }
        // Record timeline event
        manager.eventStore.onStart();

        // Refresh state outside debug mode, or when the activity explicitly enables it
        if (!manager.debugMode || EnvironmentUtils.isExplicitlyEnabled(activity)) {
            // Passes the raw, immutable Collections.EMPTY_MAP for both arguments.
            manager.refreshState(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        }

        // Increment the active sessions
        manager.adjustActiveCount(1);
    }

    @Override
    public void onStarted(final Activity activity) {
        if (manager.shutdown) {
            return;
        }
        // Record timeline event
        manager.eventStore.onStart();
        manager.adjustActiveCount(1);
    }

}
