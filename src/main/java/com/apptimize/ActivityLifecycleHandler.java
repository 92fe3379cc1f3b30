/*
 * Keeps an ActivityStateTracker's sets of started and pending activities in step with lifecycle
 * callbacks. Start and resume both mark the activity started, and start first drops it from the
 * pending set. Pause adds it as pending and destroy drops it from pending. Stop removes it from
 * the started set under the tracker's lock; when that leaves the set empty, it schedules a stop
 * after the lock is released.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleHandler implements ActivityLifecycleListener {

    final ActivityStateTracker tracker;

    private ActivityLifecycleHandler(ActivityStateTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.tracker.removePending(activity);
        this.tracker.activityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.tracker.activityStarted(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.tracker.addPending(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.tracker.removePending(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Decided inside the lock but acted on outside it, so scheduleStop never runs while the
        // tracker is held.
        boolean wasLast = false;
        synchronized (this.tracker) {
            if (this.tracker.startedActivities.contains(activity)) {
                this.tracker.startedActivities.remove(activity);
                wasLast = this.tracker.startedActivities.isEmpty();
            } else {
                // An activity that is not in the started set causes no change and nothing is
                // scheduled.
                return;
            }
        }
        if (wasLast) {
            this.tracker.scheduleStop(!this.tracker.isInvokedBy());
        }
    }

    // Lets the tracker create a handler; the token is not used.
    ActivityLifecycleHandler(ActivityStateTracker tracker, ActivityStateTrackerToken token) {
        this(tracker);
    }
}
