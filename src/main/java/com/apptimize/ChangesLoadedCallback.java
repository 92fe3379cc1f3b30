/*
 * Posts the change application onto the tracker's dispatcher. There it runs only if the render
 * state id still equals the one captured when loading began.
 */
package com.apptimize;

import java.util.List;

/**
 * Runs once the images of a change set are loaded: applies the changes to every tracker, unless
 * the trackers were reset (or other changes applied) since the load began.
 */
class ChangesLoadedCallback extends Counters {
    final ActivityTracker tracker;
    final Integer stateId;
    final List<Outcome> changes;

    ChangesLoadedCallback(ActivityTracker tracker, Integer stateId, List<Outcome> changes) {
        this.tracker = tracker;
        this.stateId = stateId;
        this.changes = changes;
    }

    @Override
    public void run() {
        tracker.dispatcher.run(new Runnable() {
            @Override
            public void run() {
                apply();
            }
        });
    }

    private void apply() {
        // For example, if loading began at id 7 and a reset moved the tracker to id 8, the changes
        // are dropped.
        if (!stateId.equals(tracker.renderState.getId())) {
            return;
        }
        tracker.renderState = tracker.renderState.withOutcomes(changes);
        for (CacheValue value : tracker.getAllTrackers()) {
            value.refresh(tracker.renderState);
        }
        // Pending work is flushed only after every tracker has taken the new state.
        tracker.flushPending();
    }
}
