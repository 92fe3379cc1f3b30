/*
 * Runnable that forwards one experiment run to the listener. It reads the test and variant names
 * from the result when it runs, not when it is built, and passes the first-run flag through
 * unchanged.
 */
package com.apptimize;

/**
 * Tells the experiment-run listener which test and variant just ran (run on the main thread).
 */
class ExperimentRunNotifier extends Counters {

    private final ExperimentManager manager;
    private final Apptimize.OnExperimentRunListener listener;
    private final Result result;
    private final boolean firstRun;

    ExperimentRunNotifier(ExperimentManager manager, Apptimize.OnExperimentRunListener listener, Result result, boolean firstRun) {
        this.manager = manager;
        this.listener = listener;
        this.result = result;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(result.getTestName(), result.getVariantName(), firstRun);
    }
}
