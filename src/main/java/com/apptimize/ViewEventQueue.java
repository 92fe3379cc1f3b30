/*
 * Coalesces view events: add posts at most one flush to the scheduler while one is pending, and
 * flush clears the pending flag and then calls every listener's onFlush. The pending flag is the
 * only shared state and is guarded by this queue's lock.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gathers bursts of view events (layout passes, scrolls) into one flush on the main thread,
 * which the listeners receive.
 */
class ViewEventQueue {
    private final Scheduler scheduler;
    private final List<EventQueueListener> listeners = new CopyOnWriteArrayList<EventQueueListener>();
    /**
     * True from the first add of a burst until its flush starts.
     */
    private boolean pending;

    ViewEventQueue(Scheduler scheduler, ExecutionContext context) {
        this.scheduler = scheduler;
    }

    void addListener(EventQueueListener listener) {
        listeners.add(listener);
    }

    /** Notes a view event; the listeners hear of it at the next flush. */
    void add() {
        // Only the first add of a burst posts a flush. Later calls return while one is pending, so
        // ten scroll events before the flush runs post it once.
        synchronized (this) {
            if (pending) {
                return;
            }
            pending = true;
        }
        // Posting happens outside the lock, so the scheduler is never called while holding it.
        scheduler.post(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        });
    }

    void flush() {
        synchronized (this) {
            // The flag is cleared before the listeners run, so an event raised during a listener
            // call posts a new flush instead of being lost.
            pending = false;
        }
        // The copy-on-write list lets listeners be added during a flush. A listener added
        // mid-flush is not called in that pass.
        for (EventQueueListener listener : listeners) {
            listener.onFlush();
        }
    }
}
