/*
 * Hook that forwards each call of the hooked Activity method to the lifecycle tracker as a state
 * save; the arguments and result are ignored.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Hook on the Activity lifecycle method that tells the tracker about it.
 */
class SaveStateCallback extends MethodHook {
    final ActivityLifecycleTracker tracker;

    SaveStateCallback(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onCall(Method method, Object target, Object[] args, Object result) {
        tracker.notifyActivitySaveState((Activity) target);
    }
}
