package com.apptimize;

/**
 * Runs on the SDK thread for a {@link ScheduleTask}: writes the queued events to the store
 * ahead of the periodic flush.
 */
class ScheduleAction extends Counters {
    ScheduleAction(ScheduleTask request) {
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
