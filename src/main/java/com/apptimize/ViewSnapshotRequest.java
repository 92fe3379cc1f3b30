/*
 * Turns the resources of one outcome into property overrides for a single view. apply looks up
 * each value resource's key among the view's properties through the reader and puts the value into
 * the override map it was given. Actions count as changes without adding an override. clear
 * empties the same map, so a new state starts with no overrides.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

/**
 * The view a state is derived for: its properties and current values, and the override map
 * that the derived state fills.
 */
public class ViewSnapshotRequest {
    private final PropertyReader reader;
    private final View view;
    /**
     * Held by reference, not copied: apply writes into the caller's map and clear empties it, so
     * the caller sees the result in its own map.
     */
    private final Map<MethodSource<?, ?, ?>, Object> overrides;

    public ViewSnapshotRequest(PropertyReader reader, View view, Map<MethodSource<?, ?, ?>, Object> overrides) {
        this.reader = reader;
        this.view = view;
        this.overrides = overrides;
    }

    /**
     * Sets the overrides of the view from the values of the outcome that name its properties.
     * Returns whether the outcome changes the view.
     */
    public boolean apply(Outcome outcome) {
        boolean applies = false;
        for (Resource resource : outcome.getResources()) {
            if (resource instanceof Action) {
                // An action sets no override, but its presence alone makes apply return true.
                applies = true;
            } else if (resource instanceof ValueResource) {
                ValueResource value = (ValueResource) resource;
                // A key with no matching property on this view gives null and is skipped, so it
                // neither adds an override nor counts as a change.
                MethodSource<?, ?, ?> source = reader.find(view, value.getKey());
                if (source != null) {
                    overrides.put(source, value.getValue());
                    applies = true;
                }
            }
        }
        return applies;
    }

    /**
     * Drops the overrides, before a new state sets them again.
     */
    public void clear() {
        overrides.clear();
    }
}
