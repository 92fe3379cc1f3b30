/*
 * Wraps a Counters task so that a RuntimeException it throws is logged, with the task's class
 * name, and swallowed instead of ending the worker thread; Errors still propagate.
 */
package com.apptimize;

/**
 * Runs an SDK task, logging what it throws instead of letting it end the thread.
 */
class TaskRunnable implements Runnable {
    private static final String TAG = TaskRunnable.class.getSimpleName();

    private final Counters task;

    TaskRunnable(Counters task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.error(TAG, task.getClass().getName(), e);
        }
    }
}
