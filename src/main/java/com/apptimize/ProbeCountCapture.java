/*
 * Callable that snapshots the polling thread's main and dispatcher probe counts as strings in a
 * ThreadState, for inclusion in a step report.
 */
package com.apptimize;

import java.util.concurrent.Callable;

/**
 * Captures the watchdog's own progress for a step report: its two probe counters.
 */
class ProbeCountCapture implements Callable<ThreadState> {
    final PollingThread thread;

    ProbeCountCapture(PollingThread thread) {
        this.thread = thread;
    }

    @Override
    public ThreadState call() {
        // The two counts are read one after the other, so they may come from slightly different
        // moments.
        return new ThreadState(String.valueOf(PollingThread.getMainProbeCount(thread)),
                String.valueOf(PollingThread.getDispatcherProbeCount(thread)));
    }
}
