/*
 * Runs tasks on one daemon worker thread fed by a blocking queue: post queues and returns, while
 * runOnThread adds a call to a separate sync list, queues a drain marker, and blocks until the
 * worker runs it and sets its notified flag. Without a running dispatcher, or on the worker
 * itself, tasks run on the caller's thread.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The SDK worker thread. Tasks posted with {@link #post} run on it in order; {@link #runOnThread}
 * runs a task on it and waits until it is done. Before {@link #start()} (or on the thread itself)
 * tasks run inline on the calling thread.
 */
public class TaskDispatcher {
    private static final String TAG = TaskDispatcher.class.getSimpleName();

    static volatile TaskDispatcher instance;
    /** How often a caller waiting for a synchronous task checks that the loop still runs (ms). */
    static final long WAIT_STEP_MS = 100L;

    volatile long threadId = -1;
    volatile boolean running;

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private final List<SyncCall> syncQueue = new ArrayList<SyncCall>();

    /**
     * Starts the SDK worker thread once and waits until its loop runs.
     */
    static synchronized TaskDispatcher start() {
        // A live dispatcher is reused; one whose loop has stopped is replaced by a new one.
        if (instance != null && instance.running) {
            return instance;
        }
        TaskDispatcher dispatcher = new TaskDispatcher();
        CountDownLatch latch = new CountDownLatch(1);
        Thread thread = new Thread(new ThreadStartTask(dispatcher, latch), "apptimize-sdk");
        thread.setDaemon(true);
        thread.start();
        try {
            // If interrupted here, the flag is restored and the dispatcher is published without
            // waiting further.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        instance = dispatcher;
        return dispatcher;
    }

    boolean isOnThread() {
        return Thread.currentThread().getId() == threadId;
    }

    void runLoop() {
        while (running) {
            Runnable task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                running = false;
                break;
            }
            try {
                // A RuntimeException from one task is logged and the loop goes on; Errors are not
                // caught here.
                task.run();
            } catch (RuntimeException e) {
                Log.error(TAG, e.toString(), e);
            }
        }
        // Sync calls added after the last drain marker ran are still run and their callers woken
        // before the instance is cleared.
        drainSyncQueue();
        if (instance == this) {
            instance = null;
        }
    }

    /** Runs the synchronous calls waiting for this thread and wakes their callers. */
    void drainSyncQueue() {
        List<SyncCall> pending;
        synchronized (syncQueue) {
            // Copies and clears under the lock, then runs the calls outside it, so runAndWait can
            // add calls meanwhile.
            pending = new ArrayList<SyncCall>(syncQueue);
            syncQueue.clear();
        }
        for (SyncCall call : pending) {
            try {
                call.task.run();
            } catch (RuntimeException e) {
                Log.error(TAG, e.toString(), e);
            } finally {
                // Set in finally so the waiter wakes even when its task threw.
                synchronized (call) {
                    call.notified = true;
                    call.notifyAll();
                }
            }
        }
    }

    private void runAndWait(Counters task) {
        SyncCall call = new SyncCall(this, task);
        synchronized (syncQueue) {
            syncQueue.add(call);
        }
        queue.add(new DrainSyncQueueTask(this));
        boolean interrupted = false;
        boolean done;
        synchronized (call) {
            // Waits in WAIT_STEP_MS steps so a loop that stops is noticed; an interrupt is
            // remembered and waiting continues.
            while (!call.notified) {
                if (!running) {
                    // the loop has ended: run what is left here
                    break;
                }
                try {
                    call.wait(WAIT_STEP_MS);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            done = call.notified;
        }
        // The loop stopped before this call was run, so the caller drains what is still queued on
        // its own thread.
        if (!done) {
            drainSyncQueue();
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the task on the SDK thread and returns when it has run. */
    static void runOnThread(Counters task) {
        TaskDispatcher dispatcher = instance;
        // On the worker itself, waiting would block on a drain that can only run after the current
        // task, so the task runs inline.
        if (dispatcher == null || !dispatcher.running || dispatcher.isOnThread()) {
            task.run();
            return;
        }
        dispatcher.runAndWait(task);
    }

    /** Queues the task on the SDK thread and returns at once. */
    static void post(Counters task) {
        TaskDispatcher dispatcher = instance;
        if (dispatcher == null || !dispatcher.running) {
            task.run();
            return;
        }
        dispatcher.queue.add(task);
    }

    /** Queues a probe of the watchdog on the SDK thread. */
    static void submit(PollingTask task) {
        post(task);
    }
}
