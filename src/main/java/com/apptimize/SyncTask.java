package com.apptimize;

/**
 * Probe posted to the main looper: moves the watchdog's main-thread probe counter.
 */
class SyncTask extends PollingTask {
    SyncTask(PollingThread thread) {
        super(thread);
    }

    @Override
    public void run() {
        PollingThread.setMainProbeCount(thread, PollingThread.getMainProbeCount(thread) + 1);
    }
}
