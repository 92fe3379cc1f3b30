package com.apptimize;

/**
 * Probe posted to the main looper: moves the watchdog's sequence counter.
 */
class SyncTask extends PollingTask {
    SyncTask(PollingThread thread) {
        super(thread);
    }

    @Override
    public void run() {
        PollingThread._access$102(thread, PollingThread._access$100(thread) + 1);
    }
}
