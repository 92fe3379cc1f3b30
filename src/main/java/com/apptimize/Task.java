/*
 * Runs an optional body on an executor, either at once through runNow or after a delay through
 * runAfter, whose shared timer only hands the run to runNow when the delay ends. Every start first
 * calls cancel, so a newer request drops an older run that has not begun, while one already
 * running finishes. Each run calls onBegin, the body, then onEnd, and the public scheduling
 * methods share the Task's monitor.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A task run on an executor, now or after a delay. Running it again (or later) replaces a run
 * that has not started yet. Subclasses hook the start and end of each run.
 */
public class Task {
    /**
     * One daemon timer thread for all Tasks; it only waits out delays, while bodies run on each
     * Task's own executor.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, Task.class.getSimpleName());
            thread.setDaemon(true);
            return thread;
        }
    });

    private final ExecutorService executor;
    private final Counters body;
    private ScheduledFuture<?> delayed;
    private Future<?> pending;
    private volatile int runs;

    public Task() {
        this(ThreadPools.executor, null);
    }

    public Task(ExecutorService executor, Counters body) {
        this.executor = executor;
        this.body = body;
    }

    /** Called on the executor before the body runs. */
    public void onBegin() {
        runs++;
    }

    /** Called on the executor after the body has run (also when it threw). */
    public void onEnd() {
    }

    private void execute() {
        onBegin();
        try {
            if (body != null) {
                body.run();
            }
        } finally {
            // In finally so every onBegin is paired with an onEnd even when the body throws.
            onEnd();
        }
    }

    /** Runs the task on its executor as soon as possible, dropping a run not yet started. */
    public synchronized void runNow() {
        cancel();
        pending = executor.submit(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    /** Runs the task on its executor after the delay, dropping a run not yet started. */
    public synchronized void runAfter(long delayMs) {
        cancel();
        delayed = timer.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (Task.this) {
                    // Cleared first so the runNow call below does not cancel this timer run
                    // itself.
                    delayed = null;
                    runNow();
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Drops a run that has not started yet. */
    public synchronized void cancel() {
        if (delayed != null) {
            // false lets a run that has already started finish; only runs still waiting are
            // dropped.
            delayed.cancel(false);
            delayed = null;
        }
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }
}
