/*
 * Snapshot of visual changes whose only mutable part is the styles list, which applyStyles
 * replaces. create starts an empty root state. withOutcomes makes a new root with a fresh id and
 * carries over the styles. derive builds a child state that shares the id and outcomes but records
 * which changes the request applied to one view. The resource and action queries read the child's
 * applied list, or everything for a root.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The visual changes in force: the outcomes of a change set and the styles applied on top of
 * them. Each change set gives a new state with its own id. A view's state is derived from its
 * parent's: the same changes (for its children), of which it keeps those that changed it.
 */
public class RenderState {
    /**
     * Shared by all states, so ids are unique within the process; incrementAndGet makes the first
     * id 1.
     */
    private static final AtomicInteger nextId = new AtomicInteger();

    private final Integer id;
    private final List<Outcome> outcomes;
    /**
     * Volatile so that styles set on one thread are seen by readers on others. Each update
     * replaces the whole list.
     */
    private volatile List<Outcome> styles = Collections.emptyList();
    // the outcomes that changed the node this state was derived for; null for a root state
    private final List<Outcome> applied;

    private RenderState(Integer id, List<Outcome> outcomes, List<Outcome> applied) {
        this.id = id;
        this.outcomes = outcomes;
        this.applied = applied;
    }

    /** A state with no changes. */
    public static RenderState create() {
        return new RenderState(nextId.incrementAndGet(), Collections.<Outcome>emptyList(), null);
    }

    /** A new state holding the given changes. */
    public RenderState withOutcomes(List<Outcome> changes) {
        RenderState state = new RenderState(nextId.incrementAndGet(),
                Collections.unmodifiableList(new ArrayList<Outcome>(changes)), null);
        // Styles carry over to the new change set, so a new configuration keeps the styles already
        // applied.
        state.styles = styles;
        return state;
    }

    /**
     * The state of a view below the node of this state: the request takes the overrides of the
     * view from the changes and styles.
     */
    public RenderState derive(Rule rule, ViewSnapshotRequest request) {
        // Clears the request so that overrides from a previous derive do not carry into this view.
        request.clear();
        List<Outcome> changed = new ArrayList<Outcome>();
        // Outcomes are offered first and styles after them, in that order.
        for (Outcome outcome : all()) {
            if (request.apply(outcome)) {
                changed.add(outcome);
            }
        }
        // Keeps the parent's id, so a derived state reports the same id as its root.
        RenderState state = new RenderState(id, outcomes, changed);
        state.styles = styles;
        return state;
    }

    public Integer getId() {
        return id;
    }

    /** The change set of this state, which style updates are made for. */
    public Object getValue() {
        return outcomes;
    }

    public List<Outcome> getOutcomes() {
        return outcomes;
    }

    public void applyStyles(List<Outcome> styles) {
        // Copies the given list, so later changes by the caller do not affect this state.
        this.styles = Collections.unmodifiableList(new ArrayList<Outcome>(styles));
    }

    public boolean isEmpty() {
        // Looks only at the changes and styles, not at what a derived state applied, so a derived
        // state that changed nothing can still be non-empty.
        return outcomes.isEmpty() && styles.isEmpty();
    }

    private List<Outcome> all() {
        List<Outcome> all = new ArrayList<Outcome>(outcomes);
        all.addAll(styles);
        return all;
    }

    /** The resources of the changes that apply here (all of them for a root state). */
    public List<Resource> getResources() {
        List<Resource> resources = new ArrayList<Resource>();
        // For example, a derived state whose request took one of three outcomes returns only that
        // outcome's resources, while a root state returns the resources of all three.
        for (Outcome outcome : applied != null ? applied : all()) {
            resources.addAll(outcome.getResources());
        }
        return resources;
    }

    /** The actions among the resources. */
    public List<Action> getActions() {
        List<Action> actions = new ArrayList<Action>();
        for (Resource resource : getResources()) {
            // Filters by type and keeps the resources' order.
            if (resource instanceof Action) {
                actions.add((Action) resource);
            }
        }
        return actions;
    }
}
