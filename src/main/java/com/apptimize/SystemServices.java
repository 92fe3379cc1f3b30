/*
 * Instance wrappers over the system clock, Timer creation and task submission. Scheduled and plain
 * tasks are built on the shared ThreadPools executor, while executeTask submits to whichever
 * executor is passed in.
 */
package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ExecutorService;

public class SystemServices {
    public long currentTimeMillis()  {
        return System.currentTimeMillis();
    }

    public Timer createTimer() {
        return new Timer();
    }

    public ScheduledTask newScheduledTask(Counters r, Long delay) {
        return new ScheduledTask(ThreadPools.executor, r, delay);
    }

    public Task newTask(Counters r) {
        return new Task(ThreadPools.executor, r);
    }

    public void executeTask(ExecutorService executor, Counters r) {
        // The Future returned by submit is discarded, so an exception thrown by the task does not
        // reach this caller.
        executor.submit(r);
    }
}
