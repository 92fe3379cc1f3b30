/*
 * Refresh callback that runs once the engine is done. It logs the reason given at construction at
 * debug level, tagged with this class's name, and then starts the manager's async update.
 */
package com.apptimize;

/**
 * Callback for a refresh caused by an attribute change: once the engine is done, the manager's
 * listeners are told that the state may have changed.
 */
class ListenerUpdateCallback extends RefreshCallback {

    private static final String TAG = ListenerUpdateCallback.class.getSimpleName();

    private final ExperimentManager manager;
    private final String reason;

    ListenerUpdateCallback(ExperimentManager manager, String reason) {
        this.manager = manager;
        this.reason = reason;
    }

    @Override
    public void run() {
        Log.debug(TAG, reason);
        manager.runAsyncUpdate();
    }
}
