/*
 * Task run after a screen's view attaches, connecting the view to its screen tracker.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Tracks the view of a screen that has been attached, and applies the changes to it.
 */
class ScreenAttachTask extends Counters {
    final ActivityTracker tracker;
    final ScreenWrapper wrapper;
    final View view;

    ScreenAttachTask(ActivityTracker tracker, ScreenWrapper wrapper, View view) {
        this.tracker = tracker;
        this.wrapper = wrapper;
        this.view = view;
    }

    @Override
    public void run() {
        // The view's context may not lead to an activity, so the dispatcher's current activity is
        // the fallback. With neither, or with tracking off, nothing happens.
        Activity activity = EnvironmentUtils.findActivity(view.getContext());
        if (activity == null) {
            activity = tracker.dispatcher.getCurrentActivity();
        }
        if (activity == null || !tracker.isTrackingEnabled(activity)) {
            return;
        }
        CacheValue value = tracker.getScreenTracker(activity, wrapper, view);
        // Called for its effect; the returned bindings are not used here.
        tracker.getScreenBindings(activity, wrapper);
        tracker.attachLayoutListeners(value, view);
    }
}
