/*
 * An accessed test and any event both lead to the same refresh request with false, whatever the
 * test id or event data.
 */
package com.apptimize;

import java.util.Map;

/**
 * Applies the visual changes again when the experiments change.
 */
class ConfigObserver implements EventListener {
    final ActivityTracker tracker;

    ConfigObserver(ActivityTracker tracker, ActivityTrackerToken token) {
        this.tracker = tracker;
    }

    @Override
    public void onTestAccessed(long testId) {
        tracker.scheduleRefresh(false);
    }

    @Override
    public void onEvent(String eventName, EventData eventData, Map<String, Object> properties) {
        tracker.scheduleRefresh(false);
    }
}
