package com.apptimize;

/**
 * Probe submitted to the task dispatcher: moves the watchdog's revision counter.
 */
class RevisionTask extends PollingTask {
    RevisionTask(PollingThread thread) {
        super(thread);
    }

    @Override
    public void run() {
        PollingThread._access$302(thread, PollingThread._access$300(thread) + 1);
    }
}
