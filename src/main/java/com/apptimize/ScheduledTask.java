package com.apptimize;

import java.util.concurrent.ExecutorService;

/**
 * A {@link Task} with a fixed delay: {@link #start()} runs it once the delay has passed
 * (at once when the delay is null).
 */
public class ScheduledTask extends Task {
    private final Long delay;

    public ScheduledTask(ExecutorService executor, Counters body, Long delay) {
        super(executor, body);
        this.delay = delay;
    }

    public Long getDelay() {
        return delay;
    }

    public void start() {
        if (delay == null) {
            runNow();
        } else {
            runAfter(delay);
        }
    }
}
