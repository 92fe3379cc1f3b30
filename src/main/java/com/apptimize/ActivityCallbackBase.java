/*
 * Gives every ActivityLifecycleListener callback an empty body. A subclass, such as the tracker's
 * known-activity bookkeeper, overrides only the events it needs, and all other events do nothing.
 */
package com.apptimize;

import android.app.Activity;

/**
 * An ActivityLifecycleListener that ignores every event; subclasses override the ones they need.
 */
abstract class ActivityCallbackBase implements ActivityLifecycleListener {
    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }
}
