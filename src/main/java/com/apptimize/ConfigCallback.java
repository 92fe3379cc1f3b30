/*
 * Forwards the engine's observer callbacks to the manager: results become a new configuration,
 * dispatch flushes the uploader, and assignment updates are diffed.
 */
package com.apptimize;

/**
 * The manager's observer on the engine.
 */
class ConfigCallback implements Observer {

    private final ExperimentManager manager;

    ConfigCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    /**
     * New per-variant results: the manager processes the new configuration; without a current state
     * there is no model version, and the event store is reset without one.
     */
    @Override
    public void onResults(VariantSet variants) {
        // The current state is read at the moment the results arrive.
        manager.processNewConfig(manager.getCurrentState() == null, variants);
    }

    /**
     * The app has no visible activity left: what is pending is uploaded now.
     */
    @Override
    public void onDispatch() {
        manager.uploader.flush();
    }

    /**
     * The assignments changed: the enrollment listener hears which tests were joined and left.
     */
    @Override
    public void onUpdate(Assignments oldValue, Assignments newValue, UpdateKind kind) {
        // Only the old and new assignments are passed on; the manager does not receive the update
        // kind.
        manager.diffAssignments(oldValue, newValue);
    }
}
