package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    final ActivityTracker2 outer;

    private ActivityLifecycleDispatcher(ActivityTracker2 activity) {
        this.outer = activity;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityLifecycleListener listener : this.outer.listeners) {
            listener.onActivityCreated(activity);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        for (ActivityLifecycleListener listener : this.outer.listeners) {
            listener.onActivityStarted(activity);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        for (ActivityLifecycleListener listener : this.outer.listeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        for (ActivityLifecycleListener listener : this.outer.listeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        for (ActivityLifecycleListener listener : this.outer.listeners) {
            listener.onActivityStopped(activity);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityLifecycleListener listener : this.outer.listeners) {
            listener.onActivitySaveInstanceState(activity);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
        for (ActivityLifecycleListener listener : this.outer.listeners) {
            listener.onActivityDestroyed(activity);
        }
    }

    ActivityLifecycleDispatcher(ActivityTracker2 activity, ActivityResumeTask task) {
        this(activity);
    }
}
