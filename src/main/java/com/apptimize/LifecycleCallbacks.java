/*
 * Three callbacks: the start and resume events receive the activity, while the stop event takes no
 * argument.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Listener of the app's foreground state: first start, return to the foreground, and stop
 * (the last activity gone).
 */
public interface LifecycleCallbacks {
    void onStarted(Activity activity);

    void onResumed(Activity activity);

    void onStopped();
}
