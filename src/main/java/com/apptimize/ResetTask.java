/*
 * Task that replaces the tracker's render state with a fresh one and refreshes every tracker
 * against it.
 */
package com.apptimize;

/**
 * Removes every applied change: the trackers go back to an empty state.
 */
class ResetTask extends Counters {
    final ActivityTracker tracker;

    ResetTask(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        // Assigned before the loop so that each refresh sees the new state.
        tracker.renderState = RenderState.create();
        for (CacheValue value : tracker.getAllTrackers()) {
            value.refresh(tracker.renderState);
        }
        tracker.flushPending();
    }
}
