/*
 * Tracks one Android View through a weak reference, and renders a state derived from its node's
 * state and a rule built from the view's class and position. Applying a state replaces the stored
 * state, makes every child handler recompute its own state, hands each resource to the registry,
 * keeps the state's actions for the click methods, and posts a binding task for the view. Value
 * overrides, keyed by method source, are written to the view only when they differ from its
 * current value. onPropertySet posts a value task and recomputes the state; the updating flag and
 * the inProgress set stop re-entry. Freezing keeps update from replacing the node and position,
 * and makes non-recursive updateChildren calls skip this tracker.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker implements ViewHandler {
    /** Encoded string table, decoded once when the class is loaded. */
    private static final String[] STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // The decoded table has one entry per encoded entry, 26 here, so every index used below
        // must be between 0 and 25.
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    final static String TAG = ViewTracker.class.getSimpleName();
    /**
     * Every method that reads the view returns early, or returns an empty result, once the
     * referenced view has been collected.
     */
    private final WeakReference<View> viewRef;
    private final ViewTrackerRegistry nodeFactory;
    final PropertyReader propertyReader;
    private final Scheduler scheduler;
    private final Registry registry;
    /**
     * The constructor sets this to an empty list, and attach and refreshChildren replace it.
     */
    private List<ViewHandler> children;
    /**
     * Holds the last state applied by applyState, and starts as a freshly created state.
     */
    RenderState state;
    private boolean frozen = false;
    /**
     * Override values, keyed by the method source that applies them to the view.
     */
    Map<MethodSource<?, ?, ?>, Object> valueOverrides;
    /**
     * Stays null until applyState first gets past its emptiness check, and then holds the id of
     * the newest applied state.
     */
    private Integer version = null;
    /**
     * Replaced as a whole by each applied state, and read by fireClickActions and
     * fireItemClickActions.
     */
    private List<Action> actions = new ArrayList<Action>();
    private Node node;
    private Integer position;
    /**
     * Set to true while applyOverrides writes to the view, so any onPropertySet call caused by
     * those writes returns at once.
     */
    boolean updating = false;

    /** Keys currently being bound; guards against re-entrant binding of the same key. */
    private Set<MethodSource<?, ?, ?>> inProgress = new HashSet<MethodSource<?, ?, ?>>();

    public ViewTracker(View view, Node node, Integer position, ViewTrackerRegistry nodeFactory) {
        this.viewRef = new WeakReference<View>(view);
        this.node = node;
        this.position = position;
        this.valueOverrides = new HashMap<MethodSource<?, ?, ?>, Object>();
        this.nodeFactory = nodeFactory;
        this.propertyReader = nodeFactory.getPropertyReader();
        this.scheduler = nodeFactory.getScheduler();
        this.registry = nodeFactory.getRegistry();
        children = new ArrayList<ViewHandler>();
        state = RenderState.create();
    }

    /**
     * XORs each character with a repeating five-value key.
     */
    private static String decode(String s) {
        // Character i is XORed with the key for i % 5; for example, character 7 uses the case 2
        // key, 100. Applying the same XOR twice gives back the input, and the result is interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void attach() {
        // On the first attach, children is still the empty list from the constructor, so the new
        // state reaches no child here; the children are collected only afterwards.
        applyCurrentState();
        children = collectChildren();
    }

    @Override
    public void update(Node node, Integer position) {
        // A frozen tracker keeps its old node and position, but it still recomputes its state from
        // them.
        if (!frozen) {
            this.node = node;
            this.position = position;
        }
        applyCurrentState();
    }

    @Override
    public void freeze() {
        this.frozen = true;
    }

    private RenderState computeState() {
        View view = viewRef.get();
        if (view == null) {
            return RenderState.create();
        }
        // The new state is derived from the node's current state, a rule for this view, and a
        // snapshot request that carries the overrides.
        return node.getState().derive(describeView(view),
                new ViewSnapshotRequest(propertyReader, view, valueOverrides)
        );
    }

    @Override
    public void applyCurrentState() {
        applyState(computeState());
    }

    private void applyState(RenderState newState) {
        // Skipped only when both the old and the new states are empty. Otherwise the new state is
        // applied even when it equals the old one.
        if (!state.isEmpty() || !newState.isEmpty()) {
            // The logged resource count is the old state's count, because this message is built
            // before state is replaced.
            String message = STRINGS[22] + position
                    + STRINGS[23]
                    + state.getResources().size();
            TraceLog.logView(message, viewRef.get());

            // Assigned before the children recompute, so a child that reads this tracker's
            // getState sees the new state.
            state = newState;
            // Apply the new state to the children
            for (ViewHandler child : children) {
                child.applyCurrentState();
            }
            for (Resource resource : state.getResources()) {
                TraceLog.log(STRINGS[24], resource);
                registry.useResource(resource.getContent());
            }
            actions = state.getActions();
            scheduleBinding();
            // The version is recorded only after the children, resources, actions and binding have
            // been handled.
            version = newState.getId();
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return describe();
    }

    /**
     * Creates handlers for the children of this node's view that the factory accepts.
     */
    protected List<ViewHandler> collectChildren() {
        // Returns an empty list for a collected view or for a view that is not a ViewGroup.
        List<ViewHandler> viewTrackers = new ArrayList<ViewHandler>();
        View view = viewRef.get();
        if (view == null) {
            return viewTrackers;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0, count = viewGroup.getChildCount(); i < count; i++) {
                View child = viewGroup.getChildAt(i);
                if (!nodeFactory.isTrackable(child)) {
                    continue;
                }
                // The position passed on is the index in the ViewGroup, which counts skipped
                // children, so positions can have gaps. For example, if child 0 is not trackable,
                // child 1 still gets position 1.
                viewTrackers.add(nodeFactory.attachHandler(child, this, i));
            }
        }
        return viewTrackers;
    }

    /**
     * Updates the list of children, to match the latest state of the view.
     */
    @Override
    public void refreshChildren() {
        // The old handlers are kept so they can be brought up to date. The set holds the new
        // descendants, so an old handler that is also in the new tree skips applyAll, and frozen
        // old handlers return at once.
        List<ViewHandler> before = children;
        children = collectChildren();
        // Pass all current descendants so that already-updated nodes are skipped.
        Set<Node> allNodes = new HashSet<Node>();
        collectNodes(allNodes);
        for (ViewHandler child : before) {
            child.updateChildren(false, allNodes);
        }
    }

    /**
     * Add all descendant nodes to currentNodes
     */
    @Override
    public void collectNodes(Set<Node> currentNodes) {
        for (ViewHandler child : children) {
            currentNodes.add(child);
            child.collectNodes(currentNodes);
        }
    }

    /**
     * Describe the UI state rendered by this node
     */
    private JSONObject describe() throws JSONException {
        // Runs the scheduler's thread check before reading the view.
        scheduler.checkThread();

        View view = this.viewRef.get();
        if (view == null) {
            return new JSONObject();
        }

        JSONObject descriptor = viewAttributes(view);
        // Properties
        JSONArray properties = propertyReader.describe(view);
        fillValues(view, properties);
        if (properties.length() == 0) {
            Logger.info(TAG, STRINGS[8] + view.getClass().getName());
        }
        // Children
        JSONArray childDescriptors = new JSONArray();
        for (Node child : children) {
            childDescriptors.put(child.toJson());
        }
        descriptor.put(STRINGS[7], childDescriptors);
        descriptor.put(STRINGS[6], properties);
        return descriptor;
    }

    /**
     * Sets the value of each property in {@code properties}, preferring the override when one exists.
     */
    private void fillValues(View view, JSONArray properties) throws JSONException {
        // The override wins whenever the key is present, even if the stored override value is
        // null, because containsKey is used rather than a null check on get.
        for (int i = 0; i < properties.length(); i++) {
            JSONObject property = properties.getJSONObject(i);
            MethodSource<?, ?, ?> key = propertyReader.find(view, property.getString(STRINGS[2]));
            Object value;
            if (valueOverrides.containsKey(key)) {
                value = valueOverrides.get(key);
            } else {
                value = property.get(STRINGS[3]);
            }
            property.put(STRINGS[4], value);
        }
    }

    /**
     * Gets the state currently rendered by this node
     */
    @Override
    public RenderState getState() {
        return state;
    }

    /**
     * Get the ancestry of this node.
     */
    @Override
    public List<Rule> getAncestry() {
        View view = viewRef.get();
        if (view == null) {
            return new ArrayList<Rule>();
        }
        // The rule for this view is appended last, after the ancestry returned by the node.
        List<Rule> ancestors = node.getAncestry();
        ancestors.add(describeView(view));
        return ancestors;
    }

    protected Rule describeView(View view) {
        // The rule uses the tracker's position, which can be null because the constructor and
        // update accept null.
        return RuleFactory.createForObject(
                STRINGS[0],
                view.getClass(),
                null,
                this.position
        );
    }

    /**
     * Describes the view's position, size, type and ancestry
     */
    private JSONObject viewAttributes(View view) throws JSONException {
        Point renderOffset = ViewGeometry.getRenderOffset(view);
        JSONObject descriptor = new JSONObject();
        // Left and top are shifted by the render offset, while width and height are taken from the
        // view unchanged.
        descriptor.put(STRINGS[14], view.getLeft() + renderOffset.x);
        descriptor.put(STRINGS[11], view.getClass().getName());
        descriptor.put(STRINGS[9], Rule.toJsonArray(getAncestry()));
        descriptor.put(STRINGS[12], getClickTypes(view));
        descriptor.put(STRINGS[18], describeHandlers(view));
        descriptor.put(STRINGS[16], view.getWidth());
        descriptor.put(STRINGS[17], view.getTop() + renderOffset.y);
        descriptor.put(STRINGS[10], view.getHeight());
        descriptor.put(STRINGS[13], ViewGeometry.getIdName(view));

        // The hierarchy is only recorded for ViewGroups on API 18 and above.
        if (view instanceof ViewGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            descriptor.put(STRINGS[15], ViewHierarchy.describe((ViewGroup) view));
        }

        return descriptor;
    }

    private JSONObject describeHandlers(View view) {
        // ViewJson is returned in place of a JSONObject, so it is a JSONObject built from this
        // tracker and the view.
        return new ViewJson(this, view);
    }

    /**
     * Describe the clicktypes for the view
     */
    protected JSONArray getClickTypes(View view) {
        JSONArray clickTypes = new JSONArray();
        // A view that is not clickable gets an empty array.
        if (view.isClickable()) {
            clickTypes.put(STRINGS[21]);
        }
        return clickTypes;
    }

    /**
     * Reapplies the overrides of this node unless it is in {@code updated}, then does the
     * same for its children. A frozen node is skipped unless {@code recursive} is set.
     */
    @Override
    public void updateChildren(boolean recursive, Set<Node> updated) {
        // The recursive flag affects only this tracker; children are always called with false, so
        // frozen descendants are skipped.
        if (frozen && !recursive) {
            return;
        }
        if (!updated.contains(this)) {
            // Only reapply properties if the current node wasn't already updated
            applyAll();
        }
        for (Node child : children) {
            child.updateChildren(false, updated);
        }
    }

    /**
     * Applies each of the {@link #valueOverrides} not in {@code exclude} whose current value
     * differs from the override.
     */
    private void applyOverrides(Collection<MethodSource> exclude) {
        try {
            scheduler.checkThread();
            View view = viewRef.get();
            if (view == null) {
                return;
            }
            // Saves the previous flag so that a nested call restores the outer value rather than
            // clearing it.
            boolean wasUpdating = updating;
            updating = true;
            try {
                if (!valueOverrides.isEmpty()) {
                    for (Map.Entry<MethodSource<?, ?, ?>, Object> entry : valueOverrides.entrySet()) {
                        MethodSource key = entry.getKey();
                        if (exclude.contains(key)) {
                            continue;
                        }
                        // Check for equality to prevent unnecessary operations
                        boolean apply = true;
                        try {
                            // If reading the current value fails, the error is logged and apply
                            // stays true, so the override is still written.
                            Object preValue = key.getValue(view);
                            if (JsonMaps.valuesEqual(preValue, entry.getValue())) {
                                apply = false;
                            }
                        } catch (ConfigurationException e) {
                            Logger.error(TAG, STRINGS[20] + key.getName(), e);
                        } catch (JSONException e) {
                            Logger.error(TAG, STRINGS[19] + key.getName(), e);
                        }
                        if (apply) {
                            // Exceptions from setValue are not caught here; they pass through the
                            // finally block and are rethrown by the outer catch.
                            key.setValue(view, entry.getValue());
                        }
                    }
                }
            } finally {
                updating = wasUpdating;
            }
        } catch (Throwable thrown) {
            // Rethrows any Throwable unchanged, including checked ones, without declaring it.
            // sneakyThrow never returns normally, so the throw statement only marks the end of the
            // path for the compiler.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows {@code thrown} unchanged, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs and the original
        // throwable is thrown as is.
        throw (T) thrown;
    }

    /**
     * Applies all overrides
     */
    void applyAll() {
        // An empty exclusion set means every override is considered.
        applyOverrides(Collections.<MethodSource>emptySet());
    }

    /**
     * Schedules the override for {@code key} to be applied.
     */
    private void scheduleOverride(MethodSource<?, ?, ?> key) {
        // Must be called on the main thread; any other thread gets an IllegalStateException.
        if (!EnvironmentUtils.isOnMainThread()) {
            throw new IllegalStateException(STRINGS[25]);
        }
        // No task is posted when the key has no stored override.
        if (!this.valueOverrides.containsKey(key)) {
            // No value is overriden
            return;
        }
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        scheduler.post(new ValueTask(this, key, view));
    }

    private void scheduleBinding() {
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        // The binding task is posted together with the view itself as well as inside the task.
        scheduler.post(view, new ViewTask(this, view));
    }

    /**
     * Schedules the override for {@code key} and refreshes the state; calls made while
     * applying overrides or while the same key is being bound are ignored.
     */
    @Override
    public void onPropertySet(MethodSource<?, ?, ?> key, Method method) {
        // Ignores property sets caused by applyOverrides' own writes.
        if (updating) {
            return;
        }
        // Ignores a nested call for a key that is already being handled, which stops recursion
        // when scheduling or recomputing the state sets the same property again.
        if (inProgress.contains(key)) {
            return;
        }
        try {
            inProgress.add(key);
            if (ClientFlags.verifyCallStacks) {
                // The call-stack check runs only when the client flag is set, and before any
                // override is scheduled.
                ReflectionGuard.verifyCallStack(key, method);
            }
            this.scheduleOverride(key);
            // The state is recomputed within this call, while the override is only posted to the
            // scheduler.
            this.applyCurrentState();
        } finally {
            // The key is removed in a finally block, so a failure does not block later calls for
            // the same key.
            inProgress.remove(key);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void fireClickActions() {
        for (Action action : this.actions) {
            // Every action of the matching type records its payload, so two matching actions
            // record two events.
            if (action.getType().equals(STRINGS[5])) {
                this.registry.recordEvent(action.getPayload());
            }
        }
    }

    @Override
    public void fireItemClickActions() {
        for (Action action : this.actions) {
            // Works like fireClickActions, but matches a different action type.
            if (action.getType().equals(STRINGS[1])) {
                this.registry.recordEvent(action.getPayload());
            }
        }
    }
}
