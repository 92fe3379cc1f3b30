/*
 * A Runnable for one view. When it runs, it applies the tracker's overrides only if the tracker's
 * reference still points to that same view instance.
 */
package com.apptimize;

import android.view.View;

/**
 * Applies all overrides of a tracked view, on the main thread, if the tracker still holds it.
 */
class ViewTask implements Runnable {
    private final ViewTracker tracker;
    private final View view;

    ViewTask(ViewTracker tracker, View view) {
        this.tracker = tracker;
        this.view = view;
    }

    @Override
    public void run() {
        // This is an identity check, so if the tracker has moved on to another view or lost its
        // reference, the task does nothing.
        if (tracker.getViewRef().get() == view) {
            tracker.applyAll();
        }
    }
}
