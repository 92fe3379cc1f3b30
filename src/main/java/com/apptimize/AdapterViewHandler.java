/*
 * Builds child handlers for an adapter view from its visible children only. For each trackable
 * child it asks the registry to attach a tracked handler, passing that child's adapter position.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler of an adapter view: each item view is tracked with its adapter position, not with its
 * index among the (recycled) child views.
 */
public class AdapterViewHandler extends ViewTracker {
    /**
     * Held weakly so the handler does not keep a discarded view alive; once the view is collected,
     * collectChildren returns an empty list.
     */
    private final WeakReference<AdapterView<?>> adapterViewRef;
    private final ViewTrackerRegistry registry;

    public AdapterViewHandler(AdapterView<?> view, Node node, Integer position, ViewTrackerRegistry registry) {
        super(view, node, position, registry);
        this.adapterViewRef = new WeakReference<AdapterView<?>>(view);
        this.registry = registry;
    }

    @Override
    protected List<ViewHandler> collectChildren() {
        List<ViewHandler> handlers = new ArrayList<ViewHandler>();
        AdapterView<?> view = adapterViewRef.get();
        if (view == null) {
            return handlers;
        }
        // Position is the first visible position plus the child index: with position 10 first on
        // screen, child 2 is position 12. Skipped untrackable children still advance i, so later
        // positions stay right.
        int first = view.getFirstVisiblePosition();
        for (int i = 0, count = view.getChildCount(); i < count; i++) {
            View child = view.getChildAt(i);
            if (!registry.isTrackable(child)) {
                continue;
            }
            handlers.add(registry.attachTrackedHandler(child, this, first + i));
        }
        return handlers;
    }
}
