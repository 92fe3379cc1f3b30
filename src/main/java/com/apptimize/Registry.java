/*
 * Sink for tracked views. recordEvent forwards a named interaction to the connector with empty
 * data, and useResource remembers the resources currently displayed.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Receives what the tracked views report: the events fired by view actions, recorded as
 * interaction events, and the resources of the changes now shown on screen.
 */
public class Registry {
    private final ActivityTracker tracker;
    /**
     * Weak keys let a resource be collected once nothing else refers to it. The synchronized
     * wrapper serializes adds from different threads.
     */
    private final Set<Object> inUse = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));

    public Registry(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    public void recordEvent(String eventName) {
        // A null name is dropped rather than recorded.
        if (eventName == null) {
            return;
        }
        // A fresh, empty map is used for each event, so no attributes are shared between events.
        tracker.connector.recordTypedEvent(eventName, EventData.INTERACTION, new HashMap<String, Object>());
    }

    public void useResource(Object resource) {
        if (resource != null) {
            inUse.add(resource);
        }
    }
}
