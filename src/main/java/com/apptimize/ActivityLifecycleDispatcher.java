/*
 * Fans out Android activity lifecycle callbacks to the listener list held by an
 * ApplicationLifecycleTracker. Each of the seven callbacks walks tracker.listeners in iteration
 * order and forwards the same activity to the matching listener method, dropping any Bundle
 * argument. It keeps no state of its own, so listeners added to the tracker are reached on the
 * next event.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Read on every callback rather than copied, so each event goes to whatever the tracker's list
     * holds at that moment.
     */
    final ApplicationLifecycleTracker tracker;

    private ActivityLifecycleDispatcher(ApplicationLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityLifecycleListener listener : this.tracker.listeners) {
            listener.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityLifecycleListener listener : this.tracker.listeners) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityLifecycleListener listener : this.tracker.listeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityLifecycleListener listener : this.tracker.listeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityLifecycleListener listener : this.tracker.listeners) {
            listener.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // The outState bundle is not passed on; listeners only learn which activity is saving its
        // state.
        for (ActivityLifecycleListener listener : this.tracker.listeners) {
            listener.onActivitySaveInstanceState(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityLifecycleListener listener : this.tracker.listeners) {
            listener.onActivityDestroyed(activity);
        }
    }

    /**
     * Delegates to the private constructor; only the tracker is kept.
     */
    ActivityLifecycleDispatcher(ApplicationLifecycleTracker tracker, ActivityResumeTask token) {
        this(tracker);
    }
}
