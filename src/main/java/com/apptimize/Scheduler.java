/*
 * Wraps a Handler, by default on the main looper, to post or run work on its thread and to check
 * callers' threads. It also tracks the most recently started activity under the object's lock.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Runs SDK work on the main thread and knows the activity that is currently started.
 */
public class Scheduler {

    private final Handler handler;
    /**
     * Weak so the tracked activity can still be collected. It starts empty, so getCurrentActivity
     * returns null until an activity starts.
     */
    private WeakReference<Activity> current = new WeakReference<Activity>(null);

    public Scheduler() {
        this(new Handler(Looper.getMainLooper()));
    }

    public Scheduler(Handler handler) {
        this.handler = handler;
    }

    public boolean isMainThread() {
        // Compares loopers, so a thread without a looper (myLooper is null) is never the main
        // thread.
        return Looper.myLooper() == handler.getLooper();
    }

    /**
     * Runs the task later on the main thread.
     */
    public void post(Runnable task) {
        handler.post(task);
    }

    /**
     * Runs the task on the main thread once the view is attached, or later on the main thread.
     */
    public void post(View view, Runnable task) {
        // Falls back to the handler when there is no view or the view refuses the task.
        if (view == null || !view.post(task)) {
            handler.post(task);
        }
    }

    public void schedule(Runnable task) {
        post(task);
    }

    /**
     * Runs the task now when called on the main thread, else posts it.
     */
    public void run(Runnable task) {
        if (isMainThread()) {
            // Runs synchronously, ahead of anything already queued on the handler.
            task.run();
        } else {
            handler.post(task);
        }
    }

    public void checkThread() {
        if (!isMainThread()) {
            throw new IllegalStateException(Thread.currentThread().getName());
        }
    }

    /**
     * The main looper must be running before views can be refreshed.
     */
    public void checkReady() {
        if (handler.getLooper().getThread() == null || !handler.getLooper().getThread().isAlive()) {
            throw new IllegalStateException(String.valueOf(handler.getLooper()));
        }
    }

    public void checkActivity(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException();
        }
    }

    public synchronized void activityStarted(Activity activity) {
        current = new WeakReference<Activity>(activity);
    }

    public synchronized void activityStopped(Activity activity) {
        // Clears only when the stopping activity is the current one: if A starts, B starts, then A
        // stops, B stays current.
        if (current.get() == activity) {
            current = new WeakReference<Activity>(null);
        }
    }

    public synchronized Activity getCurrentActivity() {
        return current.get();
    }
}
