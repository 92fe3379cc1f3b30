/*
 * Forwards each joined or left result straight to the manager; every leave is reported with the
 * UNASSIGNED reason, whatever caused it.
 */
package com.apptimize;

/**
 * Hears from {@link Assignments#diff} which tests the user joined and left, and has the manager tell the
 * enrollment listener.
 */
class DiffCallback {

    private final ExperimentManager manager;

    DiffCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    void onEnrolled(Result result) {
        manager.notifyEnrolled(result);
    }

    void onUnenrolled(Result result) {
        manager.notifyUnenrolled(result, Apptimize.UnenrollmentReason.UNASSIGNED);
    }
}
