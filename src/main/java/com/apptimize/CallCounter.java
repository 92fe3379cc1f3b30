/*
 * Atomic counter that rises on enter and falls on exit. Calls must be paired, and count gives a
 * momentary snapshot.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the hooked calls currently being dispatched, on all threads.
 */
public class CallCounter {
    private final AtomicInteger active = new AtomicInteger();

    public void enter() {
        active.incrementAndGet();
    }

    public void exit() {
        active.decrementAndGet();
    }

    public int count() {
        return active.get();
    }
}
