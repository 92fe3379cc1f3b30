/*
 * Each run reads the thread's dispatcher probe count and writes it back one higher.
 */
package com.apptimize;

/**
 * Probe submitted to the task dispatcher: moves the watchdog's dispatcher probe counter.
 */
class DispatcherProbe extends PollingTask {
    DispatcherProbe(PollingThread thread) {
        super(thread);
    }

    @Override
    public void run() {
        PollingThread.setDispatcherProbeCount(thread, PollingThread.getDispatcherProbeCount(thread) + 1);
    }
}
