/*
 * Two callbacks: one gets a test id when a variable of that test is read, the other gets an
 * event's name, source and property map.
 */
package com.apptimize;

import java.util.Map;

/**
 * Observer of the experiment manager: told when a test's variable is read and when an event is recorded.
 */
public interface EventListener {
    void onTestAccessed(long testId);

    void onEvent(String eventName, EventData eventData, Map<String, Object> properties);
}
