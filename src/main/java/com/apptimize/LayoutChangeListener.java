/*
 * Global-layout listener that adds one entry to the tracker's event queue per layout pass; the
 * entry carries no data about what changed.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * Queues a tracker update after each layout pass.
 */
class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ActivityTracker tracker;

    LayoutChangeListener(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onGlobalLayout() {
        tracker.eventQueue.add();
    }
}
