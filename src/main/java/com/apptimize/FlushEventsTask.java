/*
 * Flushes the core's event queue when the SDK is active and both the core and its queue exist;
 * otherwise it returns silently.
 */
package com.apptimize;

/**
 * Runs on the SDK thread for a {@link FlushEventsRequestTask}: writes the queued events to the store
 * ahead of the periodic flush.
 */
class FlushEventsTask extends Counters {
    /**
     * The request is accepted but not kept.
     */
    FlushEventsTask(FlushEventsRequestTask request) {
    }

    @Override
    public void run() {
        ApptimizeCore core = Apptimize.core;
        if (!Apptimize.active || core == null || core.queue == null) {
            return;
        }
        core.queue.flush();
    }
}
