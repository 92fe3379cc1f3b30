/*
 * Captures the render-state value current when it is created, together with the styles for it. The
 * constructor itself registers an ActivityStyleApplier on the lifecycle, so creating an instance
 * subscribes it.
 */
package com.apptimize;

import java.util.List;

/**
 * Styles computed for one render-state value; they are applied, and every tracker re-applied,
 * each time an activity starts while that value is still current.
 */
class StyleUpdate {
    final ActivityTracker tracker;
    final Object styleVersion;
    final List<Outcome> styles;

    StyleUpdate(ActivityTracker tracker, LifecycleTracker lifecycle, List<Outcome> styles) {
        this.tracker = tracker;
        // Taken at construction, so later changes to the render state can be detected against it.
        this.styleVersion = tracker.renderState.getValue();
        this.styles = styles;
        lifecycle.addListener(new ActivityStyleApplier(this));
    }
}
