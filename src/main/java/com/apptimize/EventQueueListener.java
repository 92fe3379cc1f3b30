/*
 * onFlush first updates the value of every tracker and only then asks the tracker to flush its
 * pending work, so the flush sees the refreshed values.
 */
package com.apptimize;

/**
 * On each flush of the view-event queue, brings the trackers up to date with the views and
 * reports the view tree.
 */
class EventQueueListener {
    final ActivityTracker tracker;

    EventQueueListener(ActivityTracker tracker, ActivityTrackerToken token) {
        this.tracker = tracker;
    }

    void onFlush() {
        for (CacheValue value : tracker.getAllTrackers()) {
            value.update();
        }
        tracker.flushPending();
    }
}
