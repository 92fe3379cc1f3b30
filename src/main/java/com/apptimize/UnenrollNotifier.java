/*
 * Counters task that, when run, tells the app's OnTestEnrollmentChangedListener about the
 * unenrollment, passing the test info and the UnenrollmentReason captured at construction.
 */
package com.apptimize;

/**
 * Tells the enrollment listener that the user left a test, and why (run on the main thread).
 */
class UnenrollNotifier extends Counters {

    private final Apptimize.OnTestEnrollmentChangedListener listener;
    private final ApptimizeTestInfo info;
    private final Apptimize.UnenrollmentReason reason;

    UnenrollNotifier(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener,
                     ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
        this.listener = listener;
        this.info = info;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onUnenrolledInTest(info, reason);
    }
}
