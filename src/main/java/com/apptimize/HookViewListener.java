/*
 * Adapts the ActivityViewListener calls to the ActivityTracker: each method forwards its key,
 * together with the activity or view, to one tracker operation.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * With method hooks on: passes the views and objects that the hooks see appear and go to the
 * tracker.
 */
class HookViewListener implements ActivityViewListener {
    final ActivityTracker tracker;

    HookViewListener(ActivityTracker tracker, ActivityTrackerToken token) {
        this.tracker = tracker;
    }

    @Override
    public void clear(Object key) {
        tracker.clearObjectViews(key);
    }

    @Override
    public void reset(Object key) {
        // reset only drops the key from the tracker's object cache, while clear and remove go
        // through tracker methods.
        tracker.objectCache.remove(key);
    }

    @Override
    public void remove(Object key) {
        tracker.releaseObject(key);
    }

    @Override
    public void attachActivity(Object key, Activity activity) {
        tracker.recordTrackingEnabled(key, activity);
    }

    @Override
    public void attachView(Object key, View view) {
        // This interface supplies no third argument, so onViewAppeared gets null.
        tracker.onViewAppeared(key, view, null);
    }
}
