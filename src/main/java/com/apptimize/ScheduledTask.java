/*
 * Task subclass that forwards its executor and body to Task's constructor.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

/**
 * A {@link Task} made for a fixed delay.
 */
public class ScheduledTask extends Task {
    public ScheduledTask(ExecutorService executor, Counters body, Long delay) {
        super(executor, body);
    }
}
