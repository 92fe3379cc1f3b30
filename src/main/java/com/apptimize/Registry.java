package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Receives what the tracked views report: the name of an event fired by a view action is recorded
 * as an interaction event; any other value is a resource now in use on screen.
 */
public class Registry {
    private final ActivityTracker tracker;
    private final Set<Object> inUse = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));

    public Registry(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    public void record(Object payload) {
        if (payload == null) {
            return;
        }
        if (payload instanceof String) {
            tracker.connector.recordTypedEvent((String) payload, EventData.INTERACTION, new HashMap<String, Object>());
        } else {
            inUse.add(payload);
        }
    }

    public boolean isInUse(Object resource) {
        return inUse.contains(resource);
    }
}
