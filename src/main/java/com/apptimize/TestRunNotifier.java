/*
 * Counters task that, when run, reports one test run to the app's OnTestRunListener; the listener,
 * the test info and the first-run flag are all fixed at construction.
 */
package com.apptimize;

/**
 * Tells the test-run listener which test just ran, with its info (run on the main thread).
 */
class TestRunNotifier extends Counters {

    private final Apptimize.OnTestRunListener listener;
    private final ApptimizeTestInfo info;
    private final boolean firstRun;

    TestRunNotifier(ExperimentManager manager, Apptimize.OnTestRunListener listener, ApptimizeTestInfo info, boolean firstRun) {
        this.listener = listener;
        this.info = info;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onTestRun(info, firstRun);
    }
}
