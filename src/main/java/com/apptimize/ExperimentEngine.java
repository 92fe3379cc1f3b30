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
    private final ScopeStore scopeStore;
    private final List<EventResultListener> listeners;
    private ConfigProvider configProvider;
    ModelStore active;
    private final ModelStore base;
    private final ModelStore pending;
    private final String appKey;
    private final String appId;
    private String userId;
    private final EventStore eventStore;
    private ExperimentAssignments assignments;
    private Bridge bridge;
    private int depth = 0;
    private Clock clock;
    private final ExperimentManager experimentManager;

    public ExperimentEngine(final ModelStore store,
                                final ConfigProvider provider,
                                final ConfigProvider pendingProvider,
                                final List<EventResultListener> listeners,
                                final ExperimentManager experimentManager,
                                final EventStore eventStore,
                                final ScopeStore scopeStore,
                                final String appKey,
                                final String userId,
                                final String appId,
                                final ExecutionContext config, Clock clock)
    {
        active = store;
        base = store;
        configProvider = provider;
        this.listeners = listeners;
        this.experimentManager = experimentManager;
        this.eventStore = eventStore;
        this.scopeStore = scopeStore;
        this.appKey = appKey;
        this.appId = appId;
        this.config = config;
        this.clock = clock;

        setUserId(userId);

        Log.debug(TAG, strings[13]);

        pending = new ModelStore(pendingProvider, config, true);

        final ModelRecord current = pending.getCurrent();

        if (current != null) {
            active = pending;
            pending.clear();
        }

        try {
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
        final Adler32 checksum = new Adler32();
        Set<Long> experiments = new HashSet<Long>();
        Set<String> features = new HashSet<String>();

        if (assignments != null) {
            experiments = assignments.getEnrolledIds();
            features = assignments.getNames();
        }

        CryptoUtils.updateChecksum(checksum, CryptoUtils.checksum(experiments));
        CryptoUtils.updateChecksum(checksum, CryptoUtils.checksum(features));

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

    public synchronized void submit(final ResponseModel model,
                                    final String name,
                                    final String deviceId,
                                    final VariantSet variants,
                                    final Set<Long> postTasks,
                                    final EvaluationContext context,
                                    final Counters callback)
    {
        if (!hasPending()) {
            enqueueEvent(model, name, deviceId, false, variants, postTasks, context, callback);
        } else {
            final ModelRecord record = new ModelRecord(appId, name, deviceId, config.getStore().getVersion(), model, postTasks, DeviceIdentifier.getId(), false);

            base.push(record);

            if (callback != null) {
                callback.run();
            }
        }
    }

    public synchronized void handleConfig(final VariantSet variants, final Set<Long> postTasks, final EvaluationContext context, final Counters callback) {
        final ModelRecord record = active.getCurrent();

        if (record != null) {
            final BaseModel model = record.getModel();

            if (model instanceof ResponseModel) {
                final Counters group = new MetaDataRefreshTask(this, model, variants, record, postTasks, context, callback);

                runAllTask(model, group);
            } else {
                final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

                try {
                    final ExperimentAssignments oldValue;

                    oldValue = assignments;
                    assignments = AssignmentFactory.create(configProvider.getConfig(), config);

                    dispatchUpdate(oldValue, assignments, UpdateKind.REPLACE);
                } finally {
                    StrictMode.setThreadPolicy(policy);
                }

                final Counters group = new LogAndCompleteTask(this, callback);

                runAllTask(model, group);
            }
        } else {
            Log.info(TAG, strings[9]);
            callback.run();
        }
    }

    private synchronized void applyIfNewer(final BaseModel model,
                                           final VariantSet variants,
                                           final ModelRecord record1,
                                           final Set<Long> postTasks,
                                           final EvaluationContext context)
    {
        final ModelRecord record = getActiveRecord();

        if (record == null || record.getModel().getVersion() <= model.getVersion()) {
            applyModel((ResponseModel) model, variants, record1, postTasks, context);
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
        final Runnable runnable = createNotifyTask(model, ListenerSet.of(listeners), callback);
        runnable.run();
    }

    private void runAllTask(final BaseModel model, final Counters callback) {
        final Runnable runnable = createNotifyAllTask(model, ListenerSet.of(listeners), callback);
        runnable.run();
    }

    // The first call while pending clears the active store, the second reverts to the base store
    void refresh() {
        if (!config.getSettings().isEnabled()) {
            return;
        } else if (!hasPending()) {
            return;
        }
        depth++;
        if (depth == 2) {
            revertToBase();
            return;
        } else if (depth != 1) {
            return;
        }
        active.clear();
    }

    public void applyResponse(final ResponseModel model) {
        synchronized (this) {
            depth = 0;

            Log.debug(TAG, strings[6]);

            active = pending;

            active.clear();
            active.commit();
        }

        experimentManager.queueTrackEvent(model, "", null, true);

        try {
            bridge.send(strings[8], getChecksum(), JsonHelper.fromJson(model.getFlags()));
        } catch (JSONException e) {
            Log.error(TAG, strings[7], e);
            config.getSession().record(Keys.ERROR, e);
        }
    }

    public void revertToBase() {
        BaseModel model = null;
        ModelRecord record;

        synchronized (this) {
            active.clear();
            active = base;

            record = active.getCurrent();

            if (record != null) {
                model = record.getModel();
            }
        }

        if (model instanceof ResponseModel) {
            experimentManager.queueTrackEvent((ResponseModel)model, record.getAppId(), record.getSessionId(), true);
        }

        bridge.send(strings[10], getChecksum(), new Object[]{null});
    }

    public void onResponseMap(final Map<Object, Object> map) {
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

            if (model != null) {
                this.applyResponse(model);
            }
        }
    }

    synchronized void enqueueEvent(final ResponseModel model,
                                   final String name,
                                   final String deviceId,
                                   final boolean record,
                                   final VariantSet variants,
                                   final Set<Long> postTasks,
                                   final EvaluationContext context,
                                   Counters callback)
    {
        final ModelRecord toRecord = active.getCurrent();
        final ModelRecord other;

        other = new ModelRecord(appId, name, deviceId, config.getStore().getVersion(), model, postTasks, DeviceIdentifier.getId(), true);

        if (!record && !isNewer(toRecord, other)) {
            active.push(other);

            if (callback != null) {
                callback.run();
            }
        } else {
            final int version = model.getVersion();
            final Counters task = new ConditionalApplyTask(this, version, other, model, variants, postTasks, context, callback);
            runTask(model, task);
        }
    }

    private static Map<String,Map<Object,Object>> serializeVariables(final Map<String,VariableValue> values) throws JSONException {
        final Map<String,Map<Object,Object>> map = new HashMap<String,Map<Object,Object>>();

        for (Map.Entry<String,VariableValue> entry : values.entrySet()) {
            final Map<Object,Object> mapValue;

            mapValue = (Map<Object,Object>)JsonHelper.fromJson(entry.getValue().getValue());

            map.put(entry.getKey(), mapValue);
        }

        return map;
    }

    private Map<String,VariableValue> deserializeVariables(final Map<String,Map<Object,Object>> values) throws JSONException, LookupException {
        final Map<String,VariableValue> map = new HashMap<String,VariableValue>();

        for (Map.Entry<String,Map<Object,Object>> entry : values.entrySet()) {
            try {
                map.put(entry.getKey(), (VariableValue) MessageFormatter.parse(JsonHelper.toJson(entry.getValue()), config));
            }
            catch (ClassCastException e) {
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
                                           final List<Object> outcomesMap)
    {
        try {
            final ExperimentAssignments oldValue = assignments;

            assignments = new ExperimentAssignments(ModelRecord.fromJson(JsonHelper.toJson(responseMap), config),
                                                    deserializeVariables(variablesMap),
                                                    deserializeVariables(constantsMap),
                                                    assignmentsMap,
                                                    enrolledIds,
                                                    enrolledNames,
                                                    Outcome.parseAll(JsonHelper.toJson(outcomesMap)));

            dispatchUpdate(oldValue, assignments, UpdateKind.MERGE);
        } catch (JSONException e) {
            Log.error(TAG, strings[5], e);
            config.getSession().record(Keys.ERROR, e);
        } catch (final LookupException e) {
            Log.error(TAG, strings[4], e);
            config.getSession().record(Keys.ERROR, e);
        }
    }

    private synchronized void updateState(final ModelRecord record,
                                          final Map<String,VariableValue> variables,
                                          final Map<String,VariableValue> constants,
                                          final Map<String,Long> assignmentsMap,
                                          final Set<Long> enrolledIds,
                                          final Set<String> enrolledNames,
                                          final List<Outcome> outcomesMap)
    {
        final ExperimentAssignments oldValue = assignments;
        assignments = new ExperimentAssignments(record, variables, constants, assignmentsMap, enrolledIds, enrolledNames, outcomesMap);
        dispatchUpdate(oldValue, assignments, UpdateKind.REPLACE);

        try {
            bridge.send(strings[1],
                        getChecksum(),
                        JsonHelper.fromJson(record.getValues()),
                        serializeVariables(variables),
                        serializeVariables(constants),
                        assignmentsMap,
                        enrolledIds,
                        enrolledNames,
                        JsonHelper.toJson(Outcome.serializeAll(outcomesMap)));
        } catch (JSONException e) {
            Log.error(TAG, strings[0], e);
            config.getSession().record(Keys.ERROR, e);
        }
    }

    private synchronized void applyModel(final ResponseModel model,
                                         final VariantSet set,
                                         final ModelRecord record,
                                         final Set<Long> postTasks,
                                         final EvaluationContext baseContext)
    {
        final List<Variant> variants = new ArrayList<Variant>(set.getVariantList());
        final Map<Long,Variant> raw = set.getVariants();
        scopeStore.update(model.getScopes(), baseContext);
        final EvaluationContext context = baseContext.withScopes(scopeStore.getScopes()).withTags(clock.getTime()).withVersion(model.getVersion());
        final Map<String,VariableValue> variables = new HashMap<String,VariableValue>();
        final Map<String,VariableValue> constants = new HashMap<String,VariableValue>();
        final Map<String,Long> assignmentsMap = new HashMap<String,Long>();
        final Map<Long,Variant> filtered = new HashMap<Long,Variant>();
        final Set<Long> enrolled = new HashSet<Long>();
        final Set<String> enrolledNames = new HashSet<String>();
        final List<Outcome> outcomesMap = new ArrayList<Outcome>();
        final StyleCollector styles = StyleCollector.create();

        boolean stop = !allMatch(model.getRules(), context);

        if (postTasks.isEmpty()) {
            buildRecorder(model, constants, assignmentsMap, outcomesMap, context, config);
        }

        final Set<String> names = collectNames(model, postTasks, context);

        buildVisitors(model, raw, filtered, variables, enrolled, assignmentsMap, outcomesMap, styles, postTasks, context, appKey, userId, config);

        for (final Filter filter : model.getFilters()) {
            if (anyMatches(filter.getConditions(), context) || (allMatch(filter.getExclusions(), context) && !stop)) {
                outcomesMap.add(filter.getAction());
            }
        }

        for (final Map.Entry<Long,Variant> entry : raw.entrySet()) {
            final Long id = entry.getKey();
            if (!filtered.containsKey(id)) {
                variants.add(entry.getValue());
            }
        }

        eventStore.record(styles.build());

        updateState(record, variables, constants, assignmentsMap, enrolled, names, outcomesMap);
        publishVariants(new VariantSet(filtered, variants, -1L));

        Log.warn(TAG, strings[3] + names);
        Log.trace(TAG, strings[2]);
    }

    private static boolean anyMatches(final List<Condition2> conditions,
                                      final EvaluationContext context)
    {
        for (final Condition2 condition : conditions) {
            final Boolean matches = condition.evaluate(context);

            if (matches != null && matches.booleanValue()) {
                return true;
            }
        }

        return false;
    }

    private static boolean allMatch(final List<Condition2> conditions,
                                    final EvaluationContext context)
    {
        if (conditions == null) {
            return true;
        }

        for (final Condition2 condition : conditions) {
            final Boolean matches = condition.evaluate(context);

            if (matches == null || !matches.booleanValue()) {
                return false;
            }
        }

        return true;
    }

    private static Set<String> collectNames(final ResponseModel model,
                                            final Set<Long> postTasks,
                                            final EvaluationContext context)
    {
        final KeyCollector collector = new KeyCollector();
        final PreFilter prefilter = new PreFilter(postTasks);
        collector.preFilter = prefilter;
        final Stage stage = new Stage(context);
        collector.stage = stage;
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
                                      final List<Outcome> outcomesMap,
                                      final StyleCollector styles,
                                      final Set<Long> postTasks,
                                      final EvaluationContext context,
                                      final String appKey,
                                      final String userId,
                                      final ExecutionContext config)
    {
        final ExperimentTracker tracker = new ExperimentTracker(raw, filtered, enrolled, variables, assignmentsMap, outcomesMap, config);
        final VisitorHolder holder = new VisitorHolder(null);
        final StyleVisitor styleVisitor = new StyleVisitor(styles);
        final CompositeVisitor stage2 = new CompositeVisitor(tracker, styleVisitor);
        final CompositeVisitor stage3 = new CompositeVisitor(holder, stage2);
        final Stage stage4 = new Stage(context);
        final ConditionVisitor conditionVisitor = new ConditionVisitor();
        final RuleVisitor ruleVisitor = new RuleVisitor();
        final PreFilter prefilter = new PreFilter(postTasks);
        final OutcomeCollector outcomeCollector = new OutcomeCollector();
        final ExperimentWalker walker = new ExperimentWalker(appKey, userId, stage3);
        walker.add(stage4);
        walker.add(prefilter);
        walker.add(conditionVisitor);
        walker.add(ruleVisitor);
        walker.add(outcomeCollector);
        ruleVisitor.conditionVisitor = conditionVisitor;
        ruleVisitor.stage = stage4;
        ruleVisitor.preFilter = prefilter;
        conditionVisitor.walker = walker;
        holder.stage = stage4;
        holder.preFilter = prefilter;
        holder.ruleVisitor = ruleVisitor;
        styleVisitor.ruleVisitor = ruleVisitor;
        tracker.outcomeCollector = outcomeCollector;
        tracker.ruleVisitor = ruleVisitor;
        model.accept(walker);
    }

    private static void buildRecorder(final ResponseModel model,
                                      final Map<String,VariableValue> variables,
                                      final Map<String,Long> assignmentsMap,
                                      final List<Outcome> outcomesMap,
                                      final EvaluationContext context,
                                      final ExecutionContext config)
    {
        final ExperimentRecorder recorder = new ExperimentRecorder(variables, assignmentsMap, outcomesMap, config);
        final RecorderFilter filter = new RecorderFilter();
        recorder.filter = filter;
        final Stage stage = new Stage(context);
        recorder.stage = stage;
        model.accept(new RecorderChain(recorder).add(stage).add(filter));
    }

    private static boolean isNewer(final ModelRecord record1,
                                   final ModelRecord record2)
    {
        if (record1 == null) {
            return true;
        }

        if (record2.getModel().getVersion() > record1.getModel().getVersion()) {
            return true;
        }

        if (!(record1.getModel() instanceof ResponseModel)) {
            return true;
        }

        if (!record2.getAppId().equals(record1.getAppId())) {
            return true;
        }

        if (!record2.getDeviceId().equals(record1.getDeviceId())) {
            return true;
        }

        return false;
    }

    List<Observer> observers = new CopyOnWriteArrayList<Observer>();

    public synchronized void addObserver(final Observer observer) {
        observers.add(observer);
    }

    private synchronized void publishVariants(final VariantSet set) {
        final StateStore store = config.getStore();
        final ResultsDispatchTask task = new ResultsDispatchTask(this, set);
        store.submit(ThreadPools.BACKGROUND, task);
        bridge.send(strings[16], getChecksum());
    }

    private synchronized void dispatchSync() {
        final StateStore store = config.getStore();
        final AsyncDispatchTask task = new AsyncDispatchTask(this);
        store.submit(ThreadPools.BACKGROUND, task);
    }

    private synchronized void dispatchUpdate(final ExperimentAssignments oldValue,
                                             final ExperimentAssignments newValue,
                                             final UpdateKind kind)
    {
        final StateStore store = config.getStore();
        final ProcessSwitchTask task = new ProcessSwitchTask(this, oldValue, newValue, kind);
        store.submit(ThreadPools.BACKGROUND, task);
    }

    final synchronized boolean hasPending() {
        return active != base;
    }

    public synchronized ModelRecord getActiveRecord() {
        return active.getCurrent();
    }

    public synchronized Set<Long> getEnrolledIds() {
        if (assignments != null) {
            return assignments.getEnrolledIds();
        }

        return Collections.emptySet();
    }

    public synchronized ExperimentAssignments getAssignments() {
        return assignments;
    }

    private static final String[] strings;

    static {
        // Entries are stored XOR-encoded with a five-character key and decoded once on class load
        final String[] b = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        for (int i = 0; i < b.length; i++) {
            b[i] = decode(b[i]);
        }
        strings = b;
    }

    private static String decode(final String value) {
        final char[] chars = value.toCharArray();
        int i = 0;
        do {
            final int key;
            switch (i % 5) {
                case 0: key = 52; break;
                case 1: key = 126; break;
                case 2: key = 119; break;
                case 3: key = 74; break;
                default: key = 94; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
