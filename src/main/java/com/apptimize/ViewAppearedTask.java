/*
 * Task that starts tracking an object whose view has appeared. It first records and checks the
 * tracking setting of the view's activity, then fetches the object's cache value, asks for its
 * bindings and refreshes the value against the tracker's current render state.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Tracks an object whose view has appeared, and applies the changes to it.
 */
class ViewAppearedTask extends Counters {
    final ActivityTracker tracker;
    final Object target;
    final View view;
    final Integer identifier;

    ViewAppearedTask(ActivityTracker tracker, Object target, View view, Integer identifier) {
        this.tracker = tracker;
        this.target = target;
        this.view = view;
        this.identifier = identifier;
    }

    @Override
    public void run() {
        // When the view's context has no activity, the tracking check is skipped and the object is
        // tracked anyway.
        Activity activity = EnvironmentUtils.findActivity(view.getContext());
        if (activity != null) {
            // The object's setting is recorded against the activity before the activity is
            // checked. If tracking is off for the activity, nothing further happens.
            tracker.recordTrackingEnabled(target, activity);
            if (!tracker.isTrackingEnabled(activity)) {
                return;
            }
        }
        // The bindings call comes after the cache value is fetched and before the refresh with the
        // tracker's render state.
        CacheValue value = tracker.getObjectTracker(target, view, identifier);
        tracker.getObjectBindings(target, identifier);
        value.refresh(tracker.renderState);
    }
}
