/*
 * Callback interface that gets one notification for each activity lifecycle transition, each
 * passing the Activity it concerns.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityLifecycleListener {
    void onActivityStarted(Activity activity);
    void onActivityPaused(Activity activity);
    void onActivityResumed(Activity activity);
    void onActivityCreated(Activity activity);
    void onActivityStopped(Activity activity);
    void onActivityDestroyed(Activity activity);
    void onActivitySaveInstanceState(Activity activity);
}
