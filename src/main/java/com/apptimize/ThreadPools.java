/*
 * Holds three process-wide executors created when the class loads. Each one names its threads from
 * its own counter and marks them as daemons, so they never keep the process from exiting. The two
 * cached pools add threads on demand and reuse idle ones; the serial executor runs its submissions
 * one at a time, in order.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's shared executors. All threads are daemons.
 */
public final class ThreadPools {
    /** General pool for one-off work (pairing check, system tasks). */
    public static final ExecutorService executor = Executors.newCachedThreadPool(factory("apptimize-exec"));
    /** Background pool for observer/listener dispatch. */
    public static final ExecutorService background = Executors.newCachedThreadPool(factory("apptimize-bg"));
    /** Single thread: runs tasks one at a time, in order. */
    public static final ExecutorService serial = Executors.newSingleThreadExecutor(factory("apptimize-serial"));

    private static ThreadFactory factory(final String name) {
        // Each factory has its own counter, so each pool numbers its threads from 1, e.g.
        // apptimize-bg-1, then apptimize-bg-2.
        final AtomicInteger number = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name + "-" + number.incrementAndGet());
                // Daemon status has to be set before the pool starts the thread, which is why it
                // is set here in the factory.
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
