/*
 * ViewTracker for a child that keeps its parent node and passes it, together with a position, to
 * the base update.
 */
package com.apptimize;

import android.view.View;

/**
 * Handler of a child whose position is given by its parent group (not by its index among the
 * group's children); the position is set again each time the parent collects its children.
 */
public class TrackingHandler extends ViewTracker {
    private Node parent;

    public TrackingHandler(View view, Node node, Integer position, ViewTrackerRegistry registry) {
        super(view, node, position, registry);
        this.parent = node;
    }

    @Override
    public void update(Node node, Integer position) {
        // A null node keeps the stored parent, so a later update that carries only a position
        // still uses the last known parent.
        if (node != null) {
            this.parent = node;
        }
        // A null position skips the base update; for example, update(newParent, null) only swaps
        // the parent and leaves the position to setIndex.
        if (position != null) {
            super.update(parent, position);
        }
    }

    /**
     * Reuses the stored parent, so the parent group only needs to give the position when it
     * collects its children.
     */
    public void setIndex(Integer position) {
        super.update(parent, position);
    }
}
