/*
 * Scroll listener that adds one entry to the tracker's event queue on every scroll change.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * Queues a tracker update after a scroll.
 */
class ScrollChangeListener implements ViewTreeObserver.OnScrollChangedListener {
    final ActivityTracker tracker;

    ScrollChangeListener(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onScrollChanged() {
        tracker.eventQueue.add();
    }
}
