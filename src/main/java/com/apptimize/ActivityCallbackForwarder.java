/*
 * Passes activity lifecycle callbacks on to an ActivityTracker. Only started, paused and stopped
 * are forwarded, each with the same activity; created, resumed, save-instance-state and destroyed
 * are ignored. The one-argument constructor is private, so instances come only through the
 * two-argument constructor.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCallbackForwarder implements ActivityLifecycleListener {
    /**
     * Set once at construction; every forwarded callback goes to this tracker.
     */
    final ActivityTracker tracker;

    private ActivityCallbackForwarder(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.tracker.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.tracker.onActivityPaused(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.tracker.onActivityStopped(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    // Lets the tracker create a forwarder; the token is not used.
    ActivityCallbackForwarder(ActivityTracker tracker, ActivityTrackerToken token) {
        this(tracker);
    }
}
