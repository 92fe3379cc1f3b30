/*
 * Completion callback for a refresh that only writes a trace log entry with the manager's app key.
 */
package com.apptimize;

/**
 * Callback for a refresh that needs nothing done afterwards; it only logs that the refresh ended.
 */
class RefreshLogCallback extends RefreshCallback {

    private static final String TAG = RefreshLogCallback.class.getSimpleName();

    private final ExperimentManager manager;

    RefreshLogCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // The app key is read when the callback runs, not when it is created.
        Log.trace(TAG, manager.getAppKey());
    }
}
