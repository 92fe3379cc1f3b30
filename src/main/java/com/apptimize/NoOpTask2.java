package com.apptimize;

/**
 * Callback for a refresh that needs nothing done afterwards; it only logs that the refresh ended.
 */
class NoOpTask2 extends IntentCallback {

    private static final String TAG = NoOpTask2.class.getSimpleName();

    private final ExperimentManager manager;

    NoOpTask2(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Log.trace(TAG, manager.getAppKey());
    }
}
