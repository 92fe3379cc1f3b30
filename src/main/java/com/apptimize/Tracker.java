/*
 * Process-wide registry of ActivityTracker instances, held as keys of a synchronized WeakHashMap.
 * Registering a tracker never keeps it alive: once nothing else refers to it, it drops out of the
 * map. reset calls resetAll on a snapshot of the trackers still present.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The live activity trackers, so view tracking can be reset when a live session starts.
 */
final class Tracker {
    /**
     * The Boolean values are placeholders; the map serves as a weak set.
     */
    private static final Map<ActivityTracker, Boolean> trackers =
            Collections.synchronizedMap(new WeakHashMap<ActivityTracker, Boolean>());

    static void register(ActivityTracker tracker) {
        trackers.put(tracker, Boolean.TRUE);
    }

    /** Resets the view tracking of every live activity tracker. */
    static void reset() {
        List<ActivityTracker> current;
        // Iterating a synchronized map's key set requires the map's lock. Copying under the lock
        // and calling resetAll outside it keeps the lock free during the callbacks and avoids
        // ConcurrentModificationException if a tracker registers in the meantime. The list also
        // holds strong references, so no tracker disappears partway through the loop.
        synchronized (trackers) {
            current = new ArrayList<ActivityTracker>(trackers.keySet());
        }
        for (ActivityTracker tracker : current) {
            tracker.resetAll();
        }
    }
}
