/*
 * Serializes tasks onto a wrapped executor: each submitted task is wrapped so that, when it
 * finishes, it hands the next queued task to the executor, and a submission starts the chain only
 * when nothing is active. The deque and the active field are shared state, read and written only
 * under the instance lock.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs the tasks given to it one at a time, in order, on the wrapped executor.
 */
public class TaskExecutor implements Executor {

    private final Executor executor;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private Runnable active;

    public TaskExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(final Runnable task) {
        // The finally block calls scheduleNext even when the task throws; without it active would
        // stay set and every later task would wait forever.
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        // A running task schedules the next one when it completes, so only an idle executor needs
        // starting here.
        if (active == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        // On an empty queue poll returns null, which clears active so that the next execute
        // restarts the chain.
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
