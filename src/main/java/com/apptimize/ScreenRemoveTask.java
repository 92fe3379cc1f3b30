/*
 * Task that drops a screen from the tracker's cache and then flushes pending work.
 */
package com.apptimize;

/**
 * Stops tracking a screen that has been removed.
 */
class ScreenRemoveTask extends Counters {
    final ActivityTracker tracker;
    final ScreenWrapper wrapper;

    ScreenRemoveTask(ActivityTracker tracker, ScreenWrapper wrapper) {
        this.tracker = tracker;
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        // Matched by ScreenWrapper equality, which means identity of the wrapped object.
        tracker.screenCache.remove(wrapper);
        tracker.flushPending();
    }
}
