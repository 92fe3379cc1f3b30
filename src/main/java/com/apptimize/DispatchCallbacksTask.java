/*
 * Each run fires stateDidChange and then featureFlagsChanged on every listener, in list order; the
 * manager's listeners field is read on every run, so listeners added later are included.
 */
package com.apptimize;

/**
 * After a new configuration is processed, tells the manager's listeners that the state and the
 * variables may have changed.
 */
class DispatchCallbacksTask implements Runnable {

    private final ExperimentManager manager;

    DispatchCallbacksTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (ExperimentManager.Listener listener : manager.listeners) {
            listener.stateDidChange();
            listener.featureFlagsChanged();
        }
    }
}
