package com.apptimize;

import android.os.StrictMode;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Provides a thread-safe queue of {@link BaseEvent}s.
 * A scheduled task tries to flush the queue to disk every 2000 ms.
 */
public class EventQueue {

    private ExecutionContext settings;
    private final ConfigProvider store;
    private ScheduledFuture<?> flushFuture;
    private final List<BaseEvent> pendingEvents = new LinkedList<BaseEvent>();

    private EventQueue(final ConfigProvider store, final ExecutionContext settings) {
        this.store = store;
        this.settings = settings;
    }

    public static EventQueue create(final ConfigProvider store, final ExecutionContext settings, final ScheduledExecutorService scheduler) {
        EventQueue queue = new EventQueue(store, settings);
        queue.flushFuture = scheduler.scheduleWithFixedDelay(new FlushTask(settings, queue), 2000L, 2000L, TimeUnit.MILLISECONDS);
        return queue;
    }

    /**
     * Stop the periodic flush of the event queue.
     */
    public synchronized void stop() {
        flushFuture.cancel(false);
    }

    /**
     * Add an event to the queue
     *
     * @param event to be added to the queue
     */
    public synchronized void add(BaseEvent event) {
        settings.getSettings().check();
        pendingEvents.add(event);
    }

    /**
     * Get size of queue
     *
     * @return size of elements in queue
     */
    public synchronized int size() {
        settings.getSettings().check();
        return pendingEvents.size();
    }

    /**
     * Attempt to flush any queued up events to the store
     */
    public synchronized void flush() {
        settings.getSettings().check();
        if (pendingEvents.isEmpty()) {
            // nothing to do..
            return;
        }
        // allow disk writes on this thread while the events are written
        StrictMode.ThreadPolicy originalStrictModeThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {

            SessionConfig config = store.getConfig().begin();
            try {
                config.addEvents(pendingEvents);
                config.commit();
            }
            finally {
                config.close();
            }
        }
        finally {
            StrictMode.setThreadPolicy(originalStrictModeThreadPolicy);
        }
        pendingEvents.clear();
    }

    public void drainTo(SessionConfig config) {
        settings.getSettings().check();
        if (pendingEvents.isEmpty()) {
            // nothing to do..
            return;
        }
        config.addEvents(pendingEvents);
    }

    public void clear() {
        settings.getSettings().check();
        pendingEvents.clear();
    }
}
