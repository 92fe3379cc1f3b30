/*
 * Runs one watchdog PollingThread at a time and logs diagnostic reports on a single background
 * thread. Each constructor call makes that instance the shared current one. start and stop are
 * synchronized, so they cannot race over the watchdog field.
 */
package com.apptimize;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Owner of the hang watchdog and channel of its diagnostic reports.
 * The most recently created manager is the current one (<code>current</code>).
 */
class SyncManager {
    static final String tag = SyncManager.class.getSimpleName();
    /**
     * Replaced by every new SyncManager, so it always holds the one created last.
     */
    static final AtomicReference<SyncManager> current = new AtomicReference<SyncManager>();

    /**
     * One thread, so reports are built and logged one after another in the order they were posted.
     */
    private final ExecutorService reports = Executors.newSingleThreadExecutor();
    private PollingThread watchdog;

    SyncManager() {
        current.set(this);
    }

    /** Starts the watchdog with the given round length, unless it is already running. */
    synchronized void start(int intervalMs) {
        // A watchdog that has died can be replaced; a live one is kept as it is.
        if (watchdog != null && watchdog.isAlive()) {
            return;
        }
        watchdog = new PollingThread(this, intervalMs, null);
        // A daemon thread does not keep the JVM alive on its own.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /** Stops the watchdog. */
    synchronized void stop() {
        if (watchdog != null) {
            // Interrupting is how the watchdog is told to end; the field is cleared at once, so a
            // later start creates a new thread.
            watchdog.interrupt();
            watchdog = null;
        }
    }

    /** Builds the report of <code>action</code> in the background and logs it under <code>key</code>. */
    void post(final Keys key, final Callable<String> action) {
        reports.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.warn(tag, key + action.call());
                } catch (Exception e) {
                    // If building the report fails, only the key and the exception are logged.
                    Logger.warn(tag, String.valueOf(key), e);
                }
            }
        });
    }

    private static ThreadState captureState(Callable<ThreadState> action) {
        try {
            return action.call();
        } catch (Exception e) {
            // A failed capture still gives a ThreadState, holding the exception's text and an
            // empty second part, so callers never get null from a throwing action.
            return new ThreadState(e.toString(), "");
        }
    }

    static ThreadState capture(Callable<ThreadState> action) {
        return captureState(action);
    }
}
