/*
 * Scheduled task that tells the ActivityStateTracker to deliver the app stop when it runs.
 */
package com.apptimize;

/**
 * Delivers the app stop once the stop delay has passed.
 */
class StopTask extends Counters {
    final ActivityStateTracker tracker;

    StopTask(ActivityStateTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.dispatchStop();
    }
}
