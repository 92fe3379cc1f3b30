/*
 * Wraps one LifecycleCallbacks listener and forwards each of its three events to it unchanged. Any
 * RuntimeException the listener throws is caught and logged as an error, with the listener's
 * string form as the message. A caller that loops over many wrapped listeners therefore keeps
 * going after one of them fails.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Passes app-state events to a listener; a listener that throws does not stop the others.
 */
class GuardedListener implements LifecycleCallbacks {
    private static final String TAG = GuardedListener.class.getSimpleName();

    private final ConfigCache config;
    private final LifecycleCallbacks listener;

    GuardedListener(ConfigCache config, LifecycleCallbacks listener) {
        this.config = config;
        this.listener = listener;
    }

    @Override
    public void onStarted(Activity activity) {
        // Only RuntimeException is caught; an Error still propagates to the caller.
        try {
            listener.onStarted(activity);
        } catch (RuntimeException e) {
            Logger.error(TAG, String.valueOf(listener), e);
        }
    }

    @Override
    public void onResumed(Activity activity) {
        try {
            listener.onResumed(activity);
        } catch (RuntimeException e) {
            Logger.error(TAG, String.valueOf(listener), e);
        }
    }

    @Override
    public void onStopped() {
        try {
            listener.onStopped();
        } catch (RuntimeException e) {
            Logger.error(TAG, String.valueOf(listener), e);
        }
    }
}
