/*
 * Holds the current experiment assignments and decides when a response model turns into new ones.
 * Three state holders share the work: base keeps normal results, pending holds a model attached
 * through onResponseMap, and active points at whichever of the two is in use, so hasPending only
 * compares active with base. Models arrive through trackEvent or trackEventWithCallback, which
 * skip the work unless the model counts as newer; applyModel then evaluates it into variables,
 * enrollments and outcomes, and updateState swaps in a new Assignments. Every change is posted to
 * the background pool and, when the bridge exists, broadcast with the current checksum. Methods
 * that touch this state synchronize on the engine.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class ExperimentEngine implements Checksummable {
    static final String TAG = ExperimentEngine.class.getSimpleName();
    private final ExecutionContext config;
    private final FeatureFlagStore featureFlags;
    private final List<EventResultListener> listeners;
    /**
     * Read only by refresh, to rebuild the assignments when the stored model is not a response
     * model.
     */
    private ConfigProvider configProvider;
    /**
     * Always points at base or pending; it is switched under the engine lock, and being the same
     * object as base means nothing is pending.
     */
    StateHolder active;
    private final StateHolder base;
    /**
     * Built in the constructor from the pending provider and cleared there if it already held
     * state, so a pending model never carries over into a new engine.
     */
    private final StateHolder pending;
    private final String appKey;
    private final String apiKey;
    private String userId;
    /**
     * Null until the first refresh, apply or restore; getChecksum and getEnrolledIds treat null as
     * no assignments.
     */
    private Assignments assignments;
    /**
     * Stays null if a method lookup fails, and every send checks for null first, so the engine
     * still works without broadcasting.
     */
    private Bridge bridge;
    /**
     * Counts flush calls since the last attach; attach resets it to zero.
     */
    private int depth = 0;
    private StringSetRequest groups;
    private final ExperimentManager experimentManager;

    public ExperimentEngine(final StateHolder store,
                                final ConfigProvider provider,
                                final ConfigProvider pendingProvider,
                                final List<EventResultListener> listeners,
                                final ExperimentManager experimentManager,
                                final TimeProvider timeProvider,
                                final FeatureFlagStore featureFlags,
                                final String appKey,
                                final String userId,
                                final String apiKey,
                                final ExecutionContext config, StringSetRequest groups)
    {
        // active and base start as the same holder, so a new engine has nothing pending.
        active = store;
        base = store;
        configProvider = provider;
        this.listeners = listeners;
        this.experimentManager = experimentManager;
        this.featureFlags = featureFlags;
        this.appKey = appKey;
        this.apiKey = apiKey;
        this.config = config;
        this.groups = groups;

        setUserId(userId);

        Log.debug(TAG, strings[13]);

        pending = new StateHolder(pendingProvider, config, true);

        final ExperimentState current = pending.getState();

        if (current != null) {
            pending.clear();
        }

        try {
            // Binds names from the strings table to methods of this class so the bridge can call
            // them by name; a failed lookup only logs a warning and leaves bridge null.
            bridge = new ReflectionBuilder(this)
                    .register(strings[12], ExperimentEngine.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .register(strings[11], ExperimentEngine.class.getDeclaredMethod(""))
                    .register(strings[14], ExperimentEngine.class.getDeclaredMethod("", Map.class))
                    .build(config.getSettings());
        }
        catch (NoSuchMethodException e) {
            Log.warn(TAG, strings[15], e);
        }

        setUserId(userId);
    }

    @Override
    public synchronized long getChecksum() {
        // Adler32 takes the checksum of the enrolled ids first and then that of the feature names,
        // so both sets count and always in the same order; with no assignments, both sets are
        // empty.
        final Adler32 checksum = new Adler32();
        Set<Long> experiments = new HashSet<Long>();
        Set<String> features = new HashSet<String>();

        if (assignments != null) {
            experiments = assignments.getIds();
            features = assignments.getNames();
        }

        ChecksumUtils.updateChecksum(checksum, ChecksumUtils.checksum(experiments));
        ChecksumUtils.updateChecksum(checksum, ChecksumUtils.checksum(features));

        return checksum.getValue();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onClear() {

    }

    @Override
    public void onShutdown() {

    }

    public synchronized void trackEventWithCallback(final ResponseModel model,
                                    final String name,
                                    final String deviceId,
                                    final VariantSet variants,
                                    final Set<Long> trackedTestIds,
                                    final EvaluationContext context,
                                    final Counters callback)
    {
        // With nothing pending, the model goes through trackEvent, which compares it with the
        // stored state and may apply it.
        if (!hasPending()) {
            trackEvent(model, name, deviceId, false, variants, trackedTestIds, context, callback);
        } else {
            // While a pending model is in use, the new state is only stored in base, without being
            // applied, and the callback runs at once; revertToBase picks it up when it switches
            // back to base.
            final ExperimentState record = new ExperimentState(apiKey, name, deviceId, config.getStore().currentTimeMillis(), model, trackedTestIds, DeviceIdentifier.getId(), false);

            base.setState(record);

            if (callback != null) {
                callback.run();
            }
        }
    }

    public synchronized void refresh(final VariantSet variants, final Set<Long> trackedTestIds, final EvaluationContext context, final Counters callback) {
        // Applies again whatever the active holder currently stores.
        final ExperimentState record = active.getState();

        if (record != null) {
            final BaseModel model = record.getModel();

            if (model instanceof ResponseModel) {
                // A stored response model is applied again through the notify-all path, with the
                // given variants and tracked test ids.
                final Counters task = new StoredModelApplyTask(this, model, variants, record, trackedTestIds, context, callback);

                runAllTask(model, task);
            } else {
                // Disk writes are allowed on this thread only while the assignments are rebuilt
                // from the provider's config; the previous policy is restored in finally, even if
                // building throws.
                final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

                try {
                    final Assignments oldValue;

                    oldValue = assignments;
                    assignments = AssignmentFactory.create(configProvider.getConfig(), config);

                    // REPLACE marks the new assignments as a full swap, not a merge with the old
                    // ones.
                    dispatchUpdate(oldValue, assignments, UpdateKind.REPLACE);
                } finally {
                    StrictMode.setThreadPolicy(policy);
                }

                final Counters task = new LogAndCompleteTask(this, callback);

                runAllTask(model, task);
            }
        } else {
            // Nothing is stored yet, so this only logs, but the callback still runs and whoever
            // waits on it is not left waiting.
            Log.info(TAG, strings[9]);
            if (callback != null) {
                callback.run();
            }
        }
    }

    synchronized void applyIfNewer(final BaseModel model,
                                           final VariantSet variants,
                                           final ExperimentState record,
                                           final Set<Long> trackedTestIds,
                                           final EvaluationContext context)
    {
        final ExperimentState current = getCurrentState();

        // Uses <= so a model of the same version is applied again: with the current version at 4,
        // a model of version 4 is applied and one of version 3 is skipped. The cast requires the
        // model to be a ResponseModel.
        if (current == null || current.getModel().getVersion() <= model.getVersion()) {
            applyModel((ResponseModel) model, variants, record, trackedTestIds, context);
        }
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    private static Counters createNotifyTask(final BaseModel model,
                                                 final ListenerSet<EventResultListener> listeners,
                                                 final Counters callback)
    {
        return new NotifyListenersTask(listeners, callback, model);
    }

    static Counters createNotifyAllTask(final BaseModel model,
                                            final ListenerSet<EventResultListener> listeners,
                                            final Counters callback)
    {
        return new NotifyAllTask(listeners, callback, model);
    }

    private void runTask(final BaseModel model, final Counters callback) {
        // Both helpers run their task right away on the calling thread, and so still inside the
        // engine lock when called from a synchronized method; the listener list is wrapped anew on
        // every call.
        createNotifyTask(model, ListenerSet.of(listeners), callback).run();
    }

    private void runAllTask(final BaseModel model, final Counters callback) {
        createNotifyAllTask(model, ListenerSet.of(listeners), callback).run();
    }

    // The first call while pending clears the active store, the second reverts to the base store
    void flush() {
        // When disabled or when nothing is pending, flush returns before touching depth.
        if (!config.getSettings().isEnabled()) {
            return;
        } else if (!hasPending()) {
            return;
        }
        depth++;
        // Once revertToBase has run, hasPending is false, so later calls return early until attach
        // resets depth.
        if (depth == 2) {
            revertToBase();
            return;
        } else if (depth != 1) {
            return;
        }
        active.clear();
    }

    public void attach(final ResponseModel model) {
        synchronized (this) {
            // Resetting depth means the next two flush calls clear and then revert again.
            depth = 0;

            Log.debug(TAG, strings[6]);

            // From here on, hasPending is true and trackEventWithCallback stores new results in
            // base only.
            active = pending;

            // The pending holder is cleared and committed on every attach, so any earlier pending
            // state is dropped.
            active.clear();
            active.commit();
        }

        experimentManager.queueTrackEvent(model, "", null, true);

        try {
            // Broadcasts the model as JSON with the checksum; if the conversion fails, the failure
            // is logged and recorded on the session as an error, and the switch to pending stays
            // in place.
            if (bridge != null) bridge.send(strings[8], getChecksum(), JsonHelper.fromJson(model.toJson()));
        } catch (JSONException e) {
            Log.error(TAG, strings[7], e);
            config.getSession().record(Keys.ERROR, e);
        }
    }

    public void revertToBase() {
        BaseModel model = null;
        ExperimentState record;

        synchronized (this) {
            // The holder being left is cleared before the switch, so its state does not stay
            // behind.
            active.clear();
            active = base;

            record = active.getState();

            if (record != null) {
                model = record.getModel();
            }
        }

        // Only a response model stored in base is queued again, with the app id and session id it
        // was stored with; otherwise nothing is queued.
        if (model instanceof ResponseModel) {
            experimentManager.queueTrackEvent((ResponseModel)model, record.getAppId(), record.getSessionId(), true);
        }

        // This broadcast carries a single null argument together with the checksum.
        if (bridge != null) bridge.send(strings[10], getChecksum(), new Object[]{null});
    }

    public void onResponseMap(final Map<Object, Object> map) {
        // A null map means leaving the pending model and going back to base.
        if (map == null) {
            this.revertToBase();
        } else {
            ResponseModel model = null;

            try {
                model = ResponseModel.parse(JsonHelper.toJson(map), this.config);
            } catch (JSONException e) {
                Log.error(TAG, strings[17], e);
                this.config.getSession().record(Keys.ERROR, e);
            }

            // A map that fails to parse is logged and recorded, and the engine keeps its current
            // holder.
            if (model != null) {
                this.attach(model);
            }
        }
    }

    synchronized void trackEvent(final ResponseModel model,
                                   final String name,
                                   final String deviceId,
                                   final boolean record,
                                   final VariantSet variants,
                                   final Set<Long> trackedTestIds,
                                   final EvaluationContext context,
                                   Counters callback)
    {
        final ExperimentState toRecord = active.getState();
        final ExperimentState other;

        // The candidate state is stamped with the store's current time and the id from
        // DeviceIdentifier.
        other = new ExperimentState(apiKey, name, deviceId, config.getStore().currentTimeMillis(), model, trackedTestIds, DeviceIdentifier.getId(), true);

        // When record is false and the candidate is not newer, the stored state is only replaced,
        // without applying anything: with version 5 stored under the same app and device id, a
        // version 5 candidate is just stored, while version 6 goes to ConditionalApplyTask.
        if (!record && !isNewer(toRecord, other)) {
            active.setState(other);

            if (callback != null) {
                callback.run();
            }
        } else {
            final int version = model.getVersion();
            final Counters task = new ConditionalApplyTask(this, version, other, model, variants, trackedTestIds, context, callback);
            runTask(model, task);
        }
    }

    private static Map<String,Map<Object,Object>> serializeVariables(final Map<String,VariableValue> values) throws JSONException {
        final Map<String,Map<Object,Object>> map = new HashMap<String,Map<Object,Object>>();

        for (Map.Entry<String,VariableValue> entry : values.entrySet()) {
            final Map<Object,Object> mapValue;

            // Each value goes through its JSON form into plain maps that the bridge can carry; the
            // cast requires each value's JSON to be an object.
            mapValue = (Map<Object,Object>)JsonHelper.fromJson(entry.getValue().toJson());

            map.put(entry.getKey(), mapValue);
        }

        return map;
    }

    private Map<String,VariableValue> deserializeVariables(final Map<String,Map<Object,Object>> values) throws JSONException, LookupException {
        final Map<String,VariableValue> map = new HashMap<String,VariableValue>();

        for (Map.Entry<String,Map<Object,Object>> entry : values.entrySet()) {
            try {
                map.put(entry.getKey(), (VariableValue) ModelEntry.parse(JsonHelper.toJson(entry.getValue()), config));
            }
            catch (ClassCastException e) {
                // A value that parses to another entry type is reported as a JSONException, so
                // callers handle bad input as a single kind of failure.
                throw new JSONException(e.getMessage());
            }
        }

        return map;
    }

    private synchronized void restoreState(final Map<Object,Object> responseMap,
                                           final Map<String,Map<Object,Object>> variablesMap,
                                           final Map<String,Map<Object,Object>> constantsMap,
                                           final Map<String,Long> assignmentsMap,
                                           final Set<Long> enrolledIds,
                                           final Set<String> enrolledNames,
                                           final List<Object> outcomes)
    {
        try {
            final Assignments oldValue = assignments;

            // The whole new Assignments is built before it is assigned, so a parse failure leaves
            // the old assignments in place and dispatches nothing.
            assignments = new Assignments(ExperimentState.fromJson(JsonHelper.toJson(responseMap), config),
                                                    deserializeVariables(variablesMap),
                                                    deserializeVariables(constantsMap),
                                                    assignmentsMap,
                                                    enrolledIds,
                                                    enrolledNames,
                                                    Outcome.parseList(JsonHelper.toJson(outcomes)));

            // Unlike updateState, this dispatches a MERGE and does not broadcast again.
            dispatchUpdate(oldValue, assignments, UpdateKind.MERGE);
        } catch (JSONException e) {
            Log.error(TAG, strings[5], e);
            config.getSession().record(Keys.ERROR, e);
        } catch (final LookupException e) {
            Log.error(TAG, strings[4], e);
            config.getSession().record(Keys.ERROR, e);
        }
    }

    private synchronized void updateState(final ExperimentState record,
                                          final Map<String,VariableValue> variables,
                                          final Map<String,VariableValue> constants,
                                          final Map<String,Long> assignmentsMap,
                                          final Set<Long> enrolledIds,
                                          final Set<String> enrolledNames,
                                          final List<Outcome> outcomes)
    {
        final Assignments oldValue = assignments;
        assignments = new Assignments(record, variables, constants, assignmentsMap, enrolledIds, enrolledNames, outcomes);
        // Listeners hear of the change through the background pool before the broadcast is sent.
        dispatchUpdate(oldValue, assignments, UpdateKind.REPLACE);

        if (bridge != null) try {
            // The arguments follow the order of restoreState's parameters: record values,
            // variables, constants, assignments, enrolled ids, enrolled names and outcomes.
            bridge.send(strings[1],
                        getChecksum(),
                        JsonHelper.fromJson(record.getValues()),
                        serializeVariables(variables),
                        serializeVariables(constants),
                        assignmentsMap,
                        enrolledIds,
                        enrolledNames,
                        JsonHelper.fromJson(Outcome.serializeAll(outcomes)));
        } catch (JSONException e) {
            // The local assignments have already changed; only the broadcast is lost, and the
            // failure is logged and recorded.
            Log.error(TAG, strings[0], e);
            config.getSession().record(Keys.ERROR, e);
        }
    }

    synchronized void applyModel(final ResponseModel model,
                                         final VariantSet set,
                                         final ExperimentState record,
                                         final Set<Long> trackedTestIds,
                                         final EvaluationContext baseContext)
    {
        final List<Variant> variants = new ArrayList<Variant>(set.getVariantList());
        final Map<Long,Variant> raw = set.getVariants();
        final Map<String,Boolean> flags = new HashMap<String,Boolean>();
        // Reward groups are evaluated in model order, each with the flag map filled so far, so a
        // group can see only the results of the groups before it.
        for (final ConditionGroup group : model.getRewards()) {
            flags.put(group.getName(), group.evaluate(group.matches(baseContext, flags)));
        }
        featureFlags.update(flags);
        // Uses the store's flags after the update rather than the local map, and adds the model
        // version.
        final EvaluationContext listContext = baseContext.withFlags(featureFlags.getFlags()).withVersion(model.getVersion());
        // keep and fetch the group lists this model refers to, then evaluate with those held
        groups.require(model, listContext);
        // The final context adds the tags of the group lists that are held, and everything below
        // is evaluated with it.
        final EvaluationContext context = listContext.withTags(groups.getGroups());
        final Map<String,VariableValue> variables = new HashMap<String,VariableValue>();
        final Map<String,VariableValue> constants = new HashMap<String,VariableValue>();
        final Map<String,Long> assignmentsMap = new HashMap<String,Long>();
        final Map<Long,Variant> filtered = new HashMap<Long,Variant>();
        final Set<Long> enrolled = new HashSet<Long>();
        final Set<String> enrolledNames = new HashSet<String>();
        final List<Outcome> outcomes = new ArrayList<Outcome>();
        final StyleCollector styles = StyleCollector.create();

        // stop is true when any top-level rule fails or evaluates to null; it matters only to the
        // filters below.
        boolean stop = !allMatch(model.getRules(), context);

        // The recorder runs only when no test ids are tracked, and it writes into the constants
        // map.
        if (trackedTestIds.isEmpty()) {
            buildRecorder(model, constants, assignmentsMap, outcomes, context, config);
        }

        // The collected names become the enrolled names passed to updateState.
        final Set<String> names = collectNames(model, trackedTestIds, context);

        // The walk fills filtered, variables, enrolled, assignmentsMap and outcomes.
        buildVisitors(model, raw, filtered, variables, enrolled, assignmentsMap, outcomes, styles, trackedTestIds, context, appKey, userId, config);

        for (final Filter filter : model.getFilters()) {
            // A filter adds its action when any of its conditions matches, or when all its
            // exclusions match and the rules passed; a filter whose condition and exclusion lists
            // are both empty is added only when the rules passed.
            if (anyMatches(filter.getConditions(), context) || (allMatch(filter.getExclusions(), context) && !stop)) {
                outcomes.add(filter.getAction());
            }
        }

        // Variants the walk did not pick are appended to the list: with raw ids 1 and 2 and only 1
        // filtered, variant 2 is appended.
        for (final Map.Entry<Long,Variant> entry : raw.entrySet()) {
            final Long id = entry.getKey();
            if (!filtered.containsKey(id)) {
                variants.add(entry.getValue());
            }
        }

        // The state is swapped and broadcast before the variants are published, so the variant
        // broadcast always follows the new assignments.
        updateState(record, variables, constants, assignmentsMap, enrolled, names, outcomes);
        // The published set pairs the picked variants with the full list built above.
        publishVariants(new VariantSet(filtered, variants, -1L));

        Log.warn(TAG, strings[3] + names);
        Log.trace(TAG, strings[2]);
    }

    private static boolean anyMatches(final List<TargetingCondition> conditions,
                                      final EvaluationContext context)
    {
        for (final TargetingCondition condition : conditions) {
            // A condition that evaluates to null counts as not matching; an empty list gives
            // false.
            final Boolean matches = condition.evaluate(context);

            if (matches != null && matches.booleanValue()) {
                return true;
            }
        }

        return false;
    }

    private static boolean allMatch(final List<TargetingCondition> conditions,
                                    final EvaluationContext context)
    {
        // A null or empty list gives true; any condition that fails or evaluates to null makes the
        // result false.
        if (conditions == null) {
            return true;
        }

        for (final TargetingCondition condition : conditions) {
            final Boolean matches = condition.evaluate(context);

            if (matches == null || !matches.booleanValue()) {
                return false;
            }
        }

        return true;
    }

    private static Set<String> collectNames(final ResponseModel model,
                                            final Set<Long> trackedTestIds,
                                            final EvaluationContext context)
    {
        final KeyCollector collector = new KeyCollector();
        final PreFilter prefilter = new PreFilter(trackedTestIds);
        collector.preFilter = prefilter;
        final ContextStage stage = new ContextStage(context);
        collector.stage = stage;
        // The chain lets each handler take a node before the collector visits it; the pre-filter
        // enters before the context stage.
        final TwoStageChain chain = new TwoStageChain(collector);
        chain.addHandler(prefilter);
        chain.addHandler(stage);
        model.accept(chain);
        return collector.keys;
    }

    private static void buildVisitors(final ResponseModel model,
                                      final Map<Long,Variant> raw,
                                      final Map<Long,Variant> filtered,
                                      final Map<String,VariableValue> variables,
                                      final Set<Long> enrolled,
                                      final Map<String,Long> assignmentsMap,
                                      final List<Outcome> outcomes,
                                      final StyleCollector styles,
                                      final Set<Long> trackedTestIds,
                                      final EvaluationContext context,
                                      final String appKey,
                                      final String userId,
                                      final ExecutionContext config)
    {
        final ExperimentTracker tracker = new ExperimentTracker(raw, filtered, enrolled, variables, assignmentsMap, outcomes, config);
        final ResultTraceVisitor tracer = new ResultTraceVisitor(null);
        final StyleVisitor styleVisitor = new StyleVisitor(styles);
        final CompositeVisitor trackingVisitor = new CompositeVisitor(tracker, styleVisitor);
        // The tracer sees each node before the tracker and the style visitor.
        final CompositeVisitor visitor = new CompositeVisitor(tracer, trackingVisitor);
        final ContextStage stage = new ContextStage(context);
        final VariantPicker variantPicker = new VariantPicker();
        final AppliedResultHandler appliedResult = new AppliedResultHandler();
        final PreFilter prefilter = new PreFilter(trackedTestIds);
        final CurrentResultHandler currentResult = new CurrentResultHandler();
        final ExperimentWalker walker = new ExperimentWalker(appKey, userId, visitor);
        // Handlers are added in this order: context stage, pre-filter, variant picker, applied
        // result, current result.
        walker.add(stage);
        walker.add(prefilter);
        walker.add(variantPicker);
        walker.add(appliedResult);
        walker.add(currentResult);
        // All cross-links are set before the walk starts; the walker is given to the picker only
        // after both exist, because each needs the other.
        appliedResult.variantPicker = variantPicker;
        appliedResult.stage = stage;
        appliedResult.preFilter = prefilter;
        variantPicker.walker = walker;
        tracer.stage = stage;
        tracer.preFilter = prefilter;
        tracer.appliedResult = appliedResult;
        styleVisitor.appliedResult = appliedResult;
        tracker.currentResult = currentResult;
        tracker.appliedResult = appliedResult;
        model.accept(walker);
    }

    private static void buildRecorder(final ResponseModel model,
                                      final Map<String,VariableValue> variables,
                                      final Map<String,Long> assignmentsMap,
                                      final List<Outcome> outcomes,
                                      final EvaluationContext context,
                                      final ExecutionContext config)
    {
        final ExperimentRecorder recorder = new ExperimentRecorder(variables, assignmentsMap, outcomes, config);
        final RecorderFilter filter = new RecorderFilter();
        recorder.filter = filter;
        final ContextStage stage = new ContextStage(context);
        recorder.stage = stage;
        // The recorder chain takes the context stage first and then the filter.
        model.accept(new RecorderChain(recorder).add(stage).add(filter));
    }

    private static boolean isNewer(final ExperimentState current,
                                   final ExperimentState candidate)
    {
        if (current == null) {
            return true;
        }

        // The checks run in order and any difference counts as newer; only an equal or lower
        // version, with a stored response model and the same app and device ids, counts as not
        // newer.
        if (candidate.getModel().getVersion() > current.getModel().getVersion()) {
            return true;
        }

        if (!(current.getModel() instanceof ResponseModel)) {
            return true;
        }

        if (!candidate.getAppId().equals(current.getAppId())) {
            return true;
        }

        if (!candidate.getDeviceId().equals(current.getDeviceId())) {
            return true;
        }

        return false;
    }

    /**
     * Copy-on-write, so the list can be read while setSource adds to it.
     */
    List<Observer> observers = new CopyOnWriteArrayList<Observer>();

    public synchronized void setSource(final Observer observer) {
        observers.add(observer);
    }

    private synchronized void publishVariants(final VariantSet set) {
        final SystemServices store = config.getStore();
        // Results go out through the background pool; the bridge then sends only the checksum.
        final ResultsDispatchTask task = new ResultsDispatchTask(this, set);
        store.executeTask(ThreadPools.background, task);
        if (bridge != null) bridge.send(strings[16], getChecksum());
    }

    synchronized void dispatch() {
        final SystemServices store = config.getStore();
        final AsyncDispatchTask task = new AsyncDispatchTask(this);
        // Posts the dispatch to the background pool and returns without waiting for it.
        store.executeTask(ThreadPools.background, task);
    }

    private synchronized void dispatchUpdate(final Assignments oldValue,
                                             final Assignments newValue,
                                             final UpdateKind kind)
    {
        final SystemServices store = config.getStore();
        // Passes the old value, the new value and the kind, so the task can work out what changed.
        final AssignmentsUpdateTask task = new AssignmentsUpdateTask(this, oldValue, newValue, kind);
        store.executeTask(ThreadPools.background, task);
    }

    final synchronized boolean hasPending() {
        // Compares identity, not equality.
        return active != base;
    }

    public synchronized ExperimentState getCurrentState() {
        return active.getState();
    }

    public synchronized Set<Long> getEnrolledIds() {
        if (assignments != null) {
            return assignments.getIds();
        }

        // When nothing is assigned, returns the shared empty set, which cannot be modified.
        return Collections.emptySet();
    }

    public synchronized Assignments getAssignments() {
        return assignments;
    }

    private static final String[] strings;

    static {
        // Entries are stored XOR-encoded with a five-character key and decoded once on class load
        final String[] b = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Each entry is decoded once when the class loads; the rest of the class uses fixed
        // indexes into the result.
        for (int i = 0; i < b.length; i++) {
            b[i] = decode(b[i]);
        }
        strings = b;
    }

    private static String decode(final String value) {
        final char[] chars = value.toCharArray();
        int i = 0;
        while (i < chars.length) {
            final int key;
            // The key cycles with the position modulo 5: position 7 uses the key of case 2, and
            // position 10 starts the cycle again.
            switch (i % 5) {
                case 0: key = 52; break;
                case 1: key = 126; break;
                case 2: key = 119; break;
                case 3: key = 74; break;
                default: key = 94; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // The result is interned, so equal texts share one instance.
        return new String(chars).intern();
    }
}
