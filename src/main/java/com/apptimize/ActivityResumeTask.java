package com.apptimize;

import android.app.Activity;

class ActivityResumeTask extends Counters {
    final Activity activity;
    final ActivityLifecycleDispatcher wrapper;
    final ActivityTracker2 owner;

    ActivityResumeTask(ActivityTracker2 owner, ActivityLifecycleDispatcher wrapper, Activity activity) {
        this.owner = owner;
        this.wrapper = wrapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        wrapper.onActivityCreated(activity, null);
        wrapper.onActivityStarted(activity);
        wrapper.onActivityResumed(activity);
    }
}
