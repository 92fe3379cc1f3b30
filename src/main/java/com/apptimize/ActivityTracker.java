/*
 * Tracks activities, screen wrappers and other objects on the dispatcher's thread, creating for
 * each one on demand a CacheValue tracker and a list of Rule bindings, both stored in three
 * KeyedCache instances. The constructor wires up the view registry, the property reader and its
 * binders, and the change reporter, and adds listeners for lifecycle callbacks, the event
 * reporter, the image cache and experiment config changes. Lifecycle and view callbacks hand tasks
 * to the Scheduler, and those tasks call back into the lookup and attach methods here. When an
 * activity pauses, an object is released or a screen is removed, its bindings are handed to the
 * ExperimentManager as events, while applied configs go through image loading before the
 * ChangeReporter reports them.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTracker {

    /**
     * Built in the constructor from the class loader, the property reader, the dispatcher and the
     * Registry listener, and passed to every CacheValue factory call.
     */
    final ViewTrackerRegistry bridge;
    /**
     * Receives every binder in initModules and is linked back to the bridge through setRegistry,
     * so the two refer to each other.
     */
    private PropertyReader propertyReader;
    ImageCacheManager imageCache;
    final Scheduler dispatcher;
    final ExperimentManager connector;
    final ViewEventQueue eventQueue;
    final ChangeReporter reporter;
    /**
     * When false, every activity is tracked; when true, only activities that EnvironmentUtils
     * reports as explicitly enabled are tracked (see isTrackingEnabled).
     */
    final boolean restricted;

    /**
     * Each cache holds, for each key, a tracker (get/put) and a separate binding list
     * (getList/putList), and both are filled lazily.
     */
    private final KeyedCache<Activity> activityCache = new KeyedCache<Activity>(true);
    final KeyedCache<Object> objectCache = new KeyedCache<Object>(true);
    KeyedCache<ScreenWrapper> screenCache = new KeyedCache<ScreenWrapper>(false);

    /**
     * WeakHashMap entries go away once their target is garbage collected. Each value is the
     * tracking decision for the target's activity at the time recordTrackingEnabled ran.
     */
    final Map<Object, Boolean> trackingEnabled = new WeakHashMap<Object, Boolean>();

    /**
     * Shared by every tracker created or refreshed here; applyActivityConfig captures its id in
     * the load callback.
     */
    RenderState renderState = RenderState.create();

    private final Registry viewListener;

    /**
     * The order matters here: the property reader exists before the bridge that takes it,
     * setRegistry runs only after the bridge exists, and the reporter is built before it is set as
     * the image cache listener. Hook listeners are added only while HookRegistry is enabled.
     */
    public ActivityTracker(ClassLoader customClassLoader, LifecycleTracker lifecycleTracker, EventReporter eventReporter, ExecutionContext ctx, ExperimentManager connector, Scheduler dispatcher, ImageCacheManager imageCache, boolean restricted) {
        final int flag = ActivityTracker.loopFlag;

        this.dispatcher = dispatcher;
        this.imageCache = imageCache;
        this.connector = connector;
        eventQueue = new ViewEventQueue(dispatcher, ctx);

        eventQueue.addListener(new EventQueueListener(this, null));

        propertyReader = new PropertyReader();
        viewListener = new Registry(this);
        bridge = new ViewTrackerRegistry(customClassLoader, propertyReader, dispatcher, viewListener, ctx);

        this.restricted = restricted;
        propertyReader.setRegistry(bridge);

        // The binders need the image cache's Resources, so the image cache must be usable before
        // this call.
        initModules(propertyReader, imageCache);

        reporter = new ChangeReporter(this, eventReporter, ctx.getStore(), dispatcher);

        if(lifecycleTracker != null) lifecycleTracker.addListener(new ActivityCallbackForwarder(this, null));
        if(eventReporter != null) eventReporter.setHandler(new JsonCallbackHandler(this, null));
        imageCache.setListener(reporter);
        // A config that is already loaded gets a non-forced refresh right away; later changes
        // arrive through the ConfigObserver added on the next line.
        if(connector.getCurrentConfig() != null) scheduleRefresh(false);
        connector.addObserver(new ConfigObserver(this, null));
        if(HookRegistry.isEnabled()) {
            if(lifecycleTracker != null) lifecycleTracker.addListener(new HookActivityCallbacks(this, null));
            bridge.getViewMonitor().addListener(new HookViewListener(this, null));
        }

        Tracker.register(this);
        if (flag != 0) { Counters.count++; }
    }

    /**
     * Posts the refresh rather than running it, so it happens later on the dispatcher;
     * refreshViews passes force=true and the constructor and config path pass false.
     */
    void scheduleRefresh(boolean force) {
        dispatcher.post(new RefreshTask(this, force));
    }

    /**
     * Returns an empty array when tracking is off for the activity, for example when restricted is
     * true and the activity is not explicitly enabled. Otherwise the array starts with the
     * activity's tracker JSON and then holds screen trackers taken from screenCache, which is not
     * filtered by activity.
     */
    public JSONArray collectActivityJson(Activity activity) {
        final int flag = ActivityTracker.loopFlag;
        dispatcher.checkActivity(activity);
        dispatcher.checkThread();
        JSONArray json = new JSONArray();
        if(isTrackingEnabled(activity)) {
            json.put(getActivityTracker(activity).toJson());
            for (CacheValue screen : screenCache.values()) {
                json.put(screen.toJson());
                if (flag != 0) break;
            }
        }
        return json;
    }

    /**
     * Looks up the tracker and creates it only on the first request, so later calls for the same
     * activity return the same instance. The activity and thread checks run first on every call.
     */
    final CacheValue getActivityTracker(Activity activity) {
        dispatcher.checkActivity(activity);
        dispatcher.checkThread();
        CacheValue t = activityCache.get(activity);
        if (t != null) return t;
        t = CacheValue.forActivity(activity, renderState, bridge);
        activityCache.put(activity, t);
        return t;
    }

    /**
     * The cache is keyed by the wrapper alone; activity and view are used only when the tracker is
     * first created.
     */
    CacheValue getScreenTracker(Activity activity, ScreenWrapper wrapper, View view) {
        dispatcher.checkThread();
        CacheValue t = screenCache.get(wrapper);
        if (t != null) {
            return t;
        }
        t = CacheValue.forScreen(wrapper, activity, view, renderState, bridge);
        screenCache.put(wrapper, t);
        return t;
    }

    /**
     * Identifier and view affect only the first creation; later calls return the cached tracker
     * whatever they pass.
     */
    CacheValue getObjectTracker(Object target, View view, Integer identifier) {
        dispatcher.checkThread();
        CacheValue t = objectCache.get(target);
        if (t != null) return t;
        t = CacheValue.forObject(target, view, identifier, renderState, bridge);
        objectCache.put(target, t);
        return t;
    }

    /**
     * Builds the binding list once per activity from a rule that names only the activity class,
     * with null as the second class.
     */
    final List<Rule> getActivityBindings(Activity activity) {
        dispatcher.checkActivity(activity);
        dispatcher.checkThread();
        List<Rule> binding = activityCache.getList(activity);
        if (binding != null) return binding;
        Rule rule = RuleFactory.create(keys[4], activity.getClass(), null);
        binding = new ActivityBindingList(this, rule);
        activityCache.putList(activity, binding);
        return binding;
    }

    List<Rule> getScreenBindings(Activity activity, ScreenWrapper wrapper) {
        dispatcher.checkThread();
        List<Rule> binding = screenCache.getList(wrapper);
        if(binding != null) return binding;
        // Unlike activity bindings, this rule names both the wrapped target's class and the
        // enclosing activity's class.
        Rule rule = RuleFactory.create(keys[5], wrapper.getTarget().getClass(), activity.getClass());
        binding = new ScreenBindingList(this, rule);
        screenCache.putList(wrapper, binding);
        return binding;
    }

    /**
     * The rule also carries the identifier, but only the first call for a target decides it.
     */
    List<Rule> getObjectBindings(Object target, Integer identifier) {
        dispatcher.checkThread();
        List<Rule> binding = objectCache.getList(target);
        if (binding != null) return binding;
        Rule rule = RuleFactory.createForObject(keys[0], target.getClass(), null, identifier);
        binding = new ObjectBindingList(this, rule);
        objectCache.putList(target, binding);
        return binding;
    }

    /**
     * Returns the wrapped target of the screen wrappers currently cached, not the wrappers
     * themselves.
     */
    public List<Object> getScreenObjects() {
        final int flag = ActivityTracker.loopFlag;
        List<Object> objects = new ArrayList<Object>();
        for(ScreenWrapper w : screenCache.keys()) {
            objects.add(w.getTarget());
            if (flag != 0) break;
        }
        return objects;
    }

    /**
     * The result lists activity trackers first, then screen trackers, then object trackers.
     */
    final List<CacheValue> getAllTrackers() {
        List<CacheValue> all = new ArrayList<CacheValue>();
        all.addAll(activityCache.values());
        all.addAll(screenCache.values());
        all.addAll(objectCache.values());
        return all;
    }

    /**
     * checkReady runs before a forced refresh is posted.
     */
    final void refreshViews() {
        dispatcher.checkReady();
        scheduleRefresh(true);
    }

    /**
     * Uses dispatcher.run, whereas scheduleRefresh uses post.
     */
    final void resetAll() {
        dispatcher.run(new ResetTask(this));
    }

    void applyActivityConfig(Activity activity, JSONObject json) {
        dispatcher.checkActivity(activity);
        dispatcher.checkThread();
        // optString yields an empty string when the key is absent, so the source is set in every
        // case.
        reporter.setSource(json.optString(keys[2]));
        try {
            List<Outcome> changes = Outcome.parseList(json.getJSONArray(keys[3]));
            // The change list is loaded through the image cache, and the callback captures the
            // current renderState id together with the parsed changes.
            imageCache.load(changes, new ChangesLoadedCallback(this, renderState.getId(), changes));
        } catch(JSONException e) {
            // A malformed change list is only logged, under this class's simple name as the tag,
            // and the report below still runs.
            Logger.error(className, keys[1], e);
        }
        reporter.report();
    }

    void applyConfig(JSONObject json) {
        reporter.handleConfig(json);
    }

    /**
     * Each call adds new layout and scroll listeners, so attaching the same view twice registers
     * both listeners twice. The tracker is refreshed only when non-null, and a report follows in
     * every case.
     */
    void attachLayoutListeners(final CacheValue tracker, View view) {
        dispatcher.checkThread();
        ViewTreeObserver observer = view.getViewTreeObserver();
        if(observer != null) {
            observer.addOnGlobalLayoutListener(new LayoutChangeListener(this));
            observer.addOnScrollChangedListener(new ScrollChangeListener(this));
        }
        if(tracker != null) tracker.refresh(renderState);
        reporter.report();
    }

    final void flushPending() {
        reporter.report();
    }

    final void onActivityStarted(Activity activity) {
        // The start is recorded with the dispatcher before the start task is posted.
        dispatcher.activityStarted(activity);
        dispatcher.post(new ActivityStartTask(this));
    }

    final void onActivityPaused(Activity activity) {
        List<Rule> binding = activityCache.getList(activity);
        // Sends nothing if no bindings were ever created for the activity, and the list is copied
        // before it is handed over.
        if(binding != null) connector.sendEvents(new ArrayList<ObjectComparator>(binding));
    }

    final void onActivityStopped(Activity activity) {
        dispatcher.activityStopped(activity);
    }

    void recordTrackingEnabled(Object target, Activity activity) {
        // Stores the result of isTrackingEnabled for the target's activity, autoboxed into the
        // weak map.
        trackingEnabled.put(target, isTrackingEnabled(activity));
    }

    boolean isTrackingEnabled(Activity activity) {
        // For example, restricted=false gives true at once without asking EnvironmentUtils.
        return !restricted || EnvironmentUtils.isExplicitlyEnabled(activity);
    }

    void clearObjectViews(Object target) {
        List<Rule> binding = objectCache.getList(target);
        // Uses recordEvents, whereas releaseObject and removeScreen use sendEvents on the same
        // kind of copied list.
        if(binding != null) connector.recordEvents(new ArrayList<ObjectComparator>(binding));
    }

    final void onViewAppeared(Object object, View view, Integer identifier) {
        // Uses dispatcher.run, whereas onScreenViewAttached uses post.
        dispatcher.run(new ViewAppearedTask(this, object, view, identifier));
    }

    void onScreenViewAttached(ScreenWrapper wrapper, View view) {
        dispatcher.post(new ScreenAttachTask(this, wrapper, view));
    }

    void releaseObject(Object target) {
        List<Rule> binding = objectCache.getList(target);
        if(binding != null) connector.sendEvents(new ArrayList<ObjectComparator>(binding));
    }

    void removeScreen(ScreenWrapper wrapper) {
        List<Rule> binding = screenCache.getList(wrapper);
        // Bindings are sent right away, and the cache removal itself is posted as a later task.
        if(binding != null) connector.sendEvents(new ArrayList<ObjectComparator>(binding));
        dispatcher.post(new ScreenRemoveTask(this, wrapper));
    }

    private static void initModules(PropertyReader propertyReader, ImageCacheManager imageCache) {
        final Resources resources = imageCache.getResources();
        ViewBinder.register(propertyReader, resources);
        ImageViewBinder.register(propertyReader, resources, imageCache);
        TextViewBinder.register(propertyReader);
        ButtonBinder.register(propertyReader);
        ViewGroupBinder.register(propertyReader);
        AbsListViewBinder.register(propertyReader);
        ProgressBarBinder.register(propertyReader);
        CompoundButtonBinder.register(propertyReader);
        WebViewBinder.register(propertyReader);
        SpinnerBinder.register(propertyReader);
        SeekBarBinder.register(propertyReader);
        BackgroundBinder.register(propertyReader, imageCache);
    }

    static final String className;
    public static int loopFlag;
    private static final String[] keys;
    static {
        // Decode the XOR-masked key strings.
        final String[] encoded = {"", "", "", "", "", ""};
        // Each character of every entry is XORed with a mask that cycles with position modulo 5,
        // and the result is interned.
        final String[] _s = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] c = encoded[index].toCharArray();
            int position = 0;
            while (position < c.length) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 103;
                        break;
                    case 1:
                        mask = 5;
                        break;
                    case 2:
                        mask = 58;
                        break;
                    case 3:
                        mask = 94;
                        break;
                    default:
                        mask = 70;
                        break;
                }
                c[position] = (char) (c[position] ^ mask);
                position++;
            }
            _s[index] = new String(c).intern();
        }
        keys = _s;
        // Serves as the log tag in applyActivityConfig.
        className = ActivityTracker.class.getSimpleName();
    }
}
