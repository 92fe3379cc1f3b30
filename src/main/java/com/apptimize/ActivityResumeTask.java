/*
 * Replays the created, started and resumed callbacks for one activity through a lifecycle
 * dispatcher as a single unit of work.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeTask extends Counters {
    final Activity activity;
    final ActivityLifecycleDispatcher dispatcher;
    final ApplicationLifecycleTracker owner;

    ActivityResumeTask(ApplicationLifecycleTracker owner, ActivityLifecycleDispatcher dispatcher, Activity activity) {
        this.owner = owner;
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The calls run in lifecycle order: created, then started, then resumed. Null is passed as
        // the created call's second argument.
        dispatcher.onActivityCreated(activity, null);
        dispatcher.onActivityStarted(activity);
        dispatcher.onActivityResumed(activity);
    }
}
