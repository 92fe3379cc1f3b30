/*
 * Task holding a listener and test info fixed when it is built; each run calls onEnrolledInTest
 * once, on whatever thread executes it.
 */
package com.apptimize;

/**
 * Tells the enrollment listener that the user entered a test (run on the main thread).
 */
class EnrollNotifier extends Counters {

    private final ExperimentManager manager;
    private final Apptimize.OnTestEnrollmentChangedListener listener;
    private final ApptimizeTestInfo info;

    EnrollNotifier(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo info) {
        this.manager = manager;
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        listener.onEnrolledInTest(info);
    }
}
