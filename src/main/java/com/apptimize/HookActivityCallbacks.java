/*
 * Activity lifecycle callback that forwards two events to the ActivityTracker: a resume schedules
 * a refresh, and a destroy is reported to the tracker as a stopped activity.
 */
package com.apptimize;

import android.app.Activity;

/**
 * With method hooks on: re-applies the changes when an activity resumes, and lets the scheduler
 * forget an activity that is destroyed.
 */
class HookActivityCallbacks extends ActivityCallbackBase {
    final ActivityTracker tracker;

    HookActivityCallbacks(ActivityTracker tracker, ActivityTrackerToken token) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.scheduleRefresh(false);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The tracker's onActivityStopped is reached from the destroy event; this class handles no
        // stop event.
        tracker.onActivityStopped(activity);
    }
}
