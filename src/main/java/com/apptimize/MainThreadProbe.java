/*
 * Runnable task that raises the polling thread's main-thread probe counter by one each time it
 * runs.
 */
package com.apptimize;

/**
 * Probe posted to the main looper: moves the watchdog's main-thread probe counter.
 */
class MainThreadProbe extends PollingTask {
    MainThreadProbe(PollingThread thread) {
        super(thread);
    }

    @Override
    public void run() {
        // The counter is read and written back through two separate static calls, going from n to
        // n+1.
        PollingThread.setMainProbeCount(thread, PollingThread.getMainProbeCount(thread) + 1);
    }
}
