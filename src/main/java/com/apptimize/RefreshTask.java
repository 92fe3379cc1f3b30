/*
 * Background step of a visual refresh. It reads the current assignments from the tracker's
 * connector and compares their outcomes with the tracker's render state. It then asks the image
 * cache to load the outcomes' images, passing a ChangesLoadedCallback.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * Loads the visual changes of the current configuration (with their images) and then applies
 * them to the tracked views. Without force, nothing is done when the changes are already applied.
 */
class RefreshTask extends Counters {
    final ActivityTracker tracker;
    final boolean force;

    RefreshTask(ActivityTracker tracker, boolean force) {
        this.tracker = tracker;
        this.force = force;
    }

    @Override
    public void run() {
        Assignments current = tracker.connector.getCurrentConfig();
        // With no current configuration, the outcomes are an empty list.
        List<Outcome> outcomes = current != null ? current.getOutcomes() : Collections.<Outcome>emptyList();
        RenderState state = tracker.renderState;
        // List equality compares outcomes element by element in order, so the same changes in a
        // different order still trigger a load.
        if (!force && outcomes.equals(state.getOutcomes())) {
            return;
        }
        // Passes the id of the state read at the start, together with the outcomes being loaded.
        tracker.imageCache.load(outcomes, new ChangesLoadedCallback(tracker, state.getId(), outcomes));
    }
}
