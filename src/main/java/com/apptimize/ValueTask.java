/*
 * Runnable that writes one override from a tracker's valueOverrides map onto a view through the
 * property's setValue. It marks the tracker as updating while it writes.
 */
package com.apptimize;

import android.view.View;

/**
 * Sets one overridden property of a tracked view again, on the main thread.
 */
class ValueTask implements Runnable {
    private final ViewTracker tracker;
    private final MethodSource<?, ?, ?> key;
    private final View view;

    ValueTask(ViewTracker tracker, MethodSource<?, ?, ?> key, View view) {
        this.tracker = tracker;
        this.key = key;
        this.view = view;
    }

    @Override
    public void run() {
        // The override may have been removed between scheduling and running; in that case nothing
        // is written.
        if (!tracker.valueOverrides.containsKey(key)) {
            return;
        }
        // The flag is raised around the write and restored in finally to its earlier value. A
        // nested call therefore keeps an outer true, and an exception from setValue still restores
        // the flag.
        boolean wasUpdating = tracker.updating;
        tracker.updating = true;
        try {
            key.setValue(view, tracker.valueOverrides.get(key));
        } finally {
            tracker.updating = wasUpdating;
        }
    }
}
