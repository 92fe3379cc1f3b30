/*
 * Each instance ties one target to its root view through weak references, so tracking never keeps
 * an activity or view alive. The root ViewHandler is attached lazily through the registry the
 * first time toJson, refresh or applyTo needs it, and is reused afterwards. collectNodes,
 * updateChildren and update act only once that handler exists. refresh replaces the render state
 * and re-attaches the tracker tree, while applyTo replaces the state and re-applies it to the
 * views already tracked.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root of the view trackers of one activity, screen or object: it gives the view tree its
 * render state and applies that state again when it changes.
 */
public class CacheValue implements Node {
    private static final String TAG = CacheValue.class.getSimpleName();
    // kind of the root rule (string table entry, kept empty)
    private static final String[] KINDS = {""};

    private final WeakReference<Object> target;
    /**
     * Kept as a strong class reference, so logging and getAncestry still work after the target is
     * collected.
     */
    private final Class<?> targetClass;
    private final Class<?> parentClass;
    private final WeakReference<View> view;
    private final Integer identifier;
    private final ViewTrackerRegistry registry;
    private RenderState state;
    /**
     * Null until root() attaches it; once set, it is kept even if the root view is later
     * collected.
     */
    private ViewHandler root;

    private CacheValue(Object target, Class<?> parentClass, View view, Integer identifier,
                       RenderState state, ViewTrackerRegistry registry) {
        this.target = new WeakReference<Object>(target);
        // A null target fails here with NullPointerException.
        this.targetClass = target.getClass();
        this.parentClass = parentClass;
        this.view = new WeakReference<View>(view);
        this.identifier = identifier;
        this.state = state;
        this.registry = registry;
    }

    public static CacheValue forActivity(Activity activity, RenderState state, ViewTrackerRegistry registry) {
        // Activities track the decor view, with no parent class and no identifier.
        return new CacheValue(activity, null, activity.getWindow().getDecorView(), null, state, registry);
    }

    public static CacheValue forScreen(ScreenWrapper wrapper, Activity activity, View view,
                                       RenderState state, ViewTrackerRegistry registry) {
        // The wrapped target is tracked, and the hosting activity's class is recorded as the
        // parent for the ancestry rule.
        return new CacheValue(wrapper.getTarget(), activity.getClass(), view, null, state, registry);
    }

    public static CacheValue forObject(Object target, View view, Integer identifier,
                                       RenderState state, ViewTrackerRegistry registry) {
        return new CacheValue(target, null, view, identifier, state, registry);
    }

    private ViewHandler root() {
        if (root == null) {
            View rootView = view.get();
            // With no view and no handler there is nothing to attach, so null is returned and
            // nothing is cached.
            if (rootView == null) {
                return null;
            }
            // If the registry returns null, root stays unset and the next call tries the attach
            // again.
            root = registry.attachHandler(rootView, this, identifier);
        }
        return root;
    }

    @Override
    public JSONObject toJson() {
        ViewHandler handler = root();
        if (handler == null) {
            // An untracked root yields an empty object rather than null. A JSON failure below does
            // the same after logging the target class.
            return new JSONObject();
        }
        try {
            return handler.toJson();
        } catch (JSONException e) {
            Logger.error(TAG, targetClass.getName(), e);
            return new JSONObject();
        }
    }

    @Override
    public RenderState getState() {
        return state;
    }

    @Override
    public List<Rule> getAncestry() {
        List<Rule> ancestry = new ArrayList<Rule>();
        // Returns a new single-element list on each call, holding the rule for this root's kind,
        // classes and identifier.
        ancestry.add(RuleFactory.createForObject(KINDS[0], targetClass, parentClass, identifier));
        return ancestry;
    }

    @Override
    public void collectNodes(Set<Node> currentNodes) {
        // Reads the field rather than calling root(), so collecting nodes never forces an attach.
        if (root != null) {
            currentNodes.add(root);
            root.collectNodes(currentNodes);
        }
    }

    @Override
    public void updateChildren(boolean recursive, Set<Node> updated) {
        if (root != null) {
            root.updateChildren(recursive, updated);
        }
    }

    /** Takes the state and rebuilds the view trackers from the current views. */
    public void refresh(RenderState newState) {
        // The state is replaced even when no view is left to attach to.
        state = newState;
        ViewHandler handler = root();
        if (handler != null) {
            handler.attach();
        }
    }

    /** Takes the state and applies it again to the views already tracked. */
    public void applyTo(RenderState newState) {
        state = newState;
        ViewHandler handler = root();
        if (handler != null) {
            handler.applyCurrentState();
            // A new empty set is passed on each call, so nothing from earlier calls limits this
            // recursive update.
            handler.updateChildren(true, new HashSet<Node>());
        }
    }

    /** Brings the tracked children up to date with the views. */
    public void update() {
        if (root != null) {
            root.refreshChildren();
        }
    }
}
