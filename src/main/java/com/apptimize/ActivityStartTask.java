/*
 * Works on the dispatcher's current activity. It stops if there is none, records whether tracking
 * is enabled for it, and stops again if tracking is off. Otherwise it fetches the activity's cache
 * value and bindings, then attaches layout listeners to the window's decor view.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Starts tracking the views of the activity that has just started and applies the changes.
 */
class ActivityStartTask extends Counters {
    final ActivityTracker tracker;

    ActivityStartTask(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        Activity activity = tracker.dispatcher.getCurrentActivity();
        if (activity == null) {
            return;
        }
        tracker.recordTrackingEnabled(activity, activity);
        if (!tracker.isTrackingEnabled(activity)) {
            return;
        }
        CacheValue value = tracker.getActivityTracker(activity);
        tracker.getActivityBindings(activity);
        View root = activity.getWindow().getDecorView();
        tracker.attachLayoutListeners(value, root);
    }
}
