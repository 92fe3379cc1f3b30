/*
 * Runs the client side of an experiment SDK: it holds the stores for attributes, metrics, events,
 * enrollments, groups and feature flags, and packs their contents into an EvaluationContext that
 * it passes to an ExperimentEngine. The engine owns the current state and assignments, and the
 * results of a refresh come back through ResultsUpdateRunnable and ConfigCallback.
 * processNewConfig rebuilds the event, enrollment and metric state for a new configuration, then
 * hands notification work to a background pool and to the main thread. Most public entry points
 * check the volatile shutdown flag first, then work under the instance lock and finish by asking
 * the Uploader to schedule a send. Listener callbacks are read under the lock but posted to the
 * main thread, so user code never runs while the lock is held.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExperimentManager
{
    /**
     * Simple class name, used as the tag for every log line this class writes.
     */
    static final String TAG = ExperimentManager.class.getSimpleName();

    // Encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS;

    /**
     * Fills STRINGS once, when the class loads. Every message and key in this class is referenced
     * only by its index into STRINGS, so the encoded table and the indices used below must stay in
     * the same order.
     */
    static
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        // The output has the same length as the input, so encoded entry i becomes STRINGS[i];
        // indices up to 71 are used below.
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    /**
     * XORs each character with keyAt of its position within the string, which yields a string of
     * the same length. Applying the same transform twice returns the input. Interning makes equal
     * results share one String instance.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length)
        {
            // The key position restarts at 0 for every entry, so a character's key depends only on
            // where it sits within its own string.
            chars[index] = (char) (chars[index] ^ keyAt(index));
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Chooses one of five fixed values by index mod 5, so the key repeats every five characters;
     * for example, positions 2, 7 and 12 all take the case 2 value.
     */
    private static int keyAt(int index)
    {
        switch (index % 5)
        {
            case 0:
                return 68;
            case 1:
                return 52;
            case 2:
                return 12;
            case 3:
                return 52;
            default:
                return 31;
        }
    }

    /**
     * Holds the persisted ExperimentState; the constructor reads the tracked test ids from it, and
     * persistTestIds writes them back.
     */
    private final StateHolder stateHolder;

    /**
     * Pending-event queue; it is reset for each new configuration, receives enrollments and custom
     * events, and is marked as sent after a successful upload.
     */
    final EventQueue eventStore;

    private final ScopeStore scopeStore;

    private final MetricsStore metricsStore;
    private final AttributeStore attributeStore;
    private final FeatureFlagStore featureFlags;
    private final PersistentStringSetCache groupStore;
    private final EnrollmentStore enrollmentStore;

    /**
     * Asked to schedule after almost every state change, and flushed early by applyConfiguration
     * when thresholds are crossed.
     */
    final Uploader uploader;

    /**
     * Owns the current state and the assignments; most getters here delegate to it.
     */
    private final ExperimentEngine experimentEngine;

    /**
     * Read into the SETTINGS attribute scope by processNewConfig, and passed into every
     * EvaluationContext.
     */
    private final ValueLookup settings;

    private final Context context;
    private final String appKey;
    /**
     * Changed only by setUserId; each findResult/select call here passes it along with appKey.
     */
    private String userId;

    /**
     * Its settings decide whether adjustActiveCount forwards deltas to ownerBridge or counts them
     * locally.
     */
    private ExecutionContext appConfig;
    private final SystemServices systemServices;

    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;
    /**
     * Copy-on-write, so notifyListeners can take a snapshot while other threads add or remove
     * listeners.
     */
    private List<Apptimize.OnExperimentsProcessedListener> processedListeners;

    /**
     * queueTrackEvent hands TrackEventTask instances to this executor instead of running them on
     * the caller's thread.
     */
    private final TaskExecutor executor;

    /**
     * Iterated without the lock by notifyObservers and notifyObserversOfEvent; the copy-on-write
     * list lets that iteration run while observers are being added.
     */
    private List<EventListener> observers;

    /**
     * Stays null when binding fails in the constructor; adjustActiveCount checks for null before
     * using it.
     */
    private OwnerBridge ownerBridge;
    /**
     * Running total of the deltas given to adjustActiveCount; the engine is dispatched each time
     * the total returns to exactly zero.
     */
    private int pendingCount = 0;

    private TimeProvider timeProvider;

    final boolean debugMode;
    /**
     * Volatile so that the unlocked early-return checks see a shutdown() made on another thread.
     */
    volatile boolean shutdown = false;

    /**
     * Test IDs that have been activated since the last config was processed.
     */
    private final Set<Long> activatedTests;
    /**
     * Seeded from the stored state, changed by addTestId, removeTestId and clearTestIds, and
     * passed to every engine refresh and trackEvent call.
     */
    private final Set<Long> trackedTestIds;

    /**
     * Both this field and setTestIdsMethod must be non-null before reportToExternal does anything.
     */
    private Method logMethod = null; // set by initReflection
    private Method setTestIdsMethod = null; // set by initReflection
    private final boolean reportingEnabled;

    /**
     * Copy-on-write so that implementations can be added while another thread iterates the list.
     */
    List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Told, off the main thread, after a new configuration has been processed.
     */
    interface Listener
    {
        void stateDidChange();

        void featureFlagsChanged();
    }

    /**
     * The order of construction matters: the engine, the uploader registration and trackedTestIds
     * must all exist before the closing refreshState call, because that call uses the engine and
     * passes trackedTestIds into it.
     */
    public ExperimentManager(StateHolder stateHolder,
                             EventQueue eventStore,
                             ScopeStore scopeStore,
                             MetricsStore metricsStore,
                             AttributeStore attributeStore,
                             FeatureFlagStore featureFlags,
                             PersistentStringSetCache groupStore,
                             EnrollmentStore enrollmentStore,
                             Apptimize.OnExperimentRunListener listener,
                             Apptimize.OnTestRunListener testRunListener,
                             Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
                             List<Apptimize.OnExperimentsProcessedListener> processedListener,
                             ValueLookup valueLookup,
                             String apiKey,
                             String appKey,
                             String userId,
                             Map<String, Object> deviceAttributes,
                             Map<String, Object> userAttributes,
                             ConfigProvider clientConfig,
                             ConfigProvider defaultsConfig,
                             EventResultListener eventResultListener,
                             Uploader uploader,
                             Context context,
                             ExecutionContext config,
                             TimeProvider timeProvider,
                             boolean debugMode,
                             boolean reportingEnabled)
    {
        this.systemServices = config.getStore();
        this.stateHolder = stateHolder;
        this.eventStore = eventStore;
        this.scopeStore = scopeStore;
        this.metricsStore = metricsStore;
        this.attributeStore = attributeStore;
        this.featureFlags = featureFlags;
        this.groupStore = groupStore;
        this.enrollmentStore = enrollmentStore;
        this.settings = valueLookup;
        this.appKey = appKey;
        this.userId = userId;
        this.uploader = uploader;
        this.context = context;
        this.appConfig = config;
        this.experimentRunListener = listener;
        // Copies the caller's listeners into a list this object owns, so later add and remove
        // calls never touch the caller's list; a null argument leaves the list empty.
        this.processedListeners = new CopyOnWriteArrayList<>();
        if (processedListener != null) {
            this.processedListeners.addAll(processedListener);
        }
        this.testRunListener = testRunListener;
        this.enrollmentListener = enrollmentListener;
        this.observers = new CopyOnWriteArrayList<EventListener>();
        this.activatedTests = new HashSet<>();

        this.debugMode = debugMode;
        this.timeProvider = timeProvider;
        this.reportingEnabled = reportingEnabled;

        this.executor = new TaskExecutor(ThreadPools.serial);
        initReflection();

        // If the method lookup fails, the failure is only logged and ownerBridge stays null.
        try {
            this.ownerBridge = new MethodBinder(this)
                .bind(STRINGS[69], ExperimentManager.class.getDeclaredMethod("", Integer.class))
                .build(config.getSettings());
        } catch (NoSuchMethodException e) {
            Log.info(TAG, STRINGS[71], e);
        }

        // GroupChangeListener holds this manager and receives the group store's change reports.
        groupStore.setListener(new GroupChangeListener(this));

        // Raw list of sources for the engine, in this order: acceptance-time listener, group
        // settings provider, event result listener.
        List sources = new ArrayList<>();
        sources.add(new AcceptanceTimeListener(timeProvider));
        sources.add(groupStore.getSettingsProvider());
        sources.add(eventResultListener);

        this.experimentEngine = new ExperimentEngine(stateHolder,
            clientConfig, defaultsConfig, sources, this,
            timeProvider, featureFlags, appKey, userId,
            apiKey, config, groupStore.createRequest());

        uploader.register(this);

        experimentEngine.setSource(new ConfigCallback(this));

        // Restores the tracked test ids from persisted state; with no stored state the set starts
        // empty.
        ExperimentState storedState = stateHolder.getState();
        if (storedState != null) {
            this.trackedTestIds = new HashSet<>(storedState.getActiveIds());
            Log.debug(TAG, STRINGS[70] + trackedTestIds.toString());
        } else {
            this.trackedTestIds = new HashSet<>();
        }

        // Initial refresh, which merges the attribute maps passed to the constructor.
        refreshState(deviceAttributes, userAttributes);
    }

    /**
     * Reports an unenrollment for every result the given assignments produce for the current
     * appKey and userId. setUserId calls this before replacing userId, so the results are computed
     * for the outgoing user. A null argument does nothing.
     */
    private void unenrollAllTests(Assignments assignments) {
        if (null == assignments) {
            return;
        }

        List<Result> unenrolled = assignments.getResults(assignments.getIds(), appKey, userId);
        for (Result needUnenroll: unenrolled) {
            notifyUnenrolled(needUnenroll, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    /**
     * Delegates the comparison to Assignments.diff, with DiffCallback reporting the outcome back
     * to this manager; setUserId passes null as the old side after the user id has changed.
     */
    void diffAssignments(Assignments oldAssignments, Assignments newAssignments)
    {
        Assignments.diff(oldAssignments, newAssignments, appKey, userId, new DiffCallback(this));
    }

    synchronized void refreshState(Map<String, Object> deviceAttributes, Map<String, Object> userAttributes)
    {
        this.refreshState(deviceAttributes, userAttributes, new RefreshLogCallback(this));
    }

    /**
     * Merges deviceAttributes into the CUSTOMER scope and userAttributes into the SYSTEM scope. It
     * then asks the engine to refresh with the current variants, the tracked ids and a fresh
     * context, and passes a ResultsUpdateRunnable that carries whether either scope changed.
     */
    private synchronized void refreshState(Map<String, Object> deviceAttributes, Map<String, Object> userAttributes, final RefreshCallback attemptCallback)
    {
        boolean refreshUserIdIfNecessary = attributeStore.putAll(EventKey.CUSTOMER, deviceAttributes);
        // The |= operator does not short-circuit, so the second putAll always runs, and a change
        // in either scope sets the flag.
        refreshUserIdIfNecessary |= attributeStore.putAll(EventKey.SYSTEM, userAttributes);

        // The same VariantSet object goes to both the engine and the runnable, so result handling
        // sees the variants that were current when the refresh started.
        final VariantSet listenerVariants = metricsStore.getVariants();
        experimentEngine.refresh(listenerVariants, trackedTestIds,
            buildRuntimeState(),
            new ResultsUpdateRunnable(this, refreshUserIdIfNecessary, listenerVariants, attemptCallback));
    }

    /**
     * Records the previous assignments in enrollmentStore. When resetMetrics is true, it snapshots
     * every enrolled test and resets those tests in the event store. It ends with a possible early
     * flush.
     */
    synchronized void applyConfiguration(boolean resetMetrics, VariantSet listenerVariants)
    {
        Log.trace(TAG, STRINGS[14]);
        Assignments previousConfig = getCurrentConfig();
        if (null != previousConfig) {
            enrollmentStore.update(previousConfig);
        }
        if (resetMetrics)
        {
            List<TestSnapshot> allSnapshots = new LinkedList<>();
            for (Long id : getEnrolledIds())
            {
                allSnapshots.add(getTestSnapshot(id));
            }
            eventStore.resetTests(getEnrolledIds(), allSnapshots);
        }
        // check for break conditions
        if (listenerVariants.getCount() > metricsStore.getThreshold() || eventStore.isFull())
        {
            uploader.flush();
        }
    }

    /**
     * Runs the engine's trackEvent under the lock with a fresh context and no callback.
     */
    synchronized void trackEvent(ResponseModel location, String eventName, String parameter, boolean argRequired) {
        if (this.shutdown) {
            return;
        }
        experimentEngine.trackEvent(location, eventName, parameter, argRequired, metricsStore.getVariants(),
            trackedTestIds, buildRuntimeState(), null);
    }
    /**
     * Returns at once; TrackEventTask carries the arguments to the executor, which makes the
     * synchronized trackEvent call there.
     */
    void queueTrackEvent(final ResponseModel location, final String eventName, final String parameter, final boolean argRequired)
    {
        this.executor.execute(new TrackEventTask(this, location, eventName, parameter, argRequired));
    }

    /**
     * Callback variant of trackEvent; it has no argRequired flag and passes the caller's callback
     * to the engine.
     */
    public synchronized void trackEvent(ResponseModel location, String eventName, String parameter, RefreshCallback callback)
    {
        if (this.shutdown) {
            return;
        }
        experimentEngine.trackEventWithCallback(location, eventName, parameter, metricsStore.getVariants(), trackedTestIds,
            buildRuntimeState(), callback);
    }

    public synchronized void attachSource(ResponseModel dataSource)
    {
        if (this.shutdown) {
            return;
        }
        experimentEngine.attach(dataSource);
    }

    public synchronized void flush()
    {
        if (this.shutdown) {
            return;
        }

        experimentEngine.flush();
    }

    /**
     * Clears activatedTests first so that every test can be activated again under the new
     * configuration. It then rebuilds the event store, the enrollments, the metrics and the
     * settings scope, and schedules an upload. Notification comes last, once all stores reflect
     * the new configuration.
     */
    synchronized void processNewConfig(boolean resetMetrics, VariantSet listenerVariants)
    {
        this.activatedTests.clear();
        List<TestSnapshot> allSnapshots = new LinkedList<>();
        final Set<Long> testIds = getEnrolledIds();
        for (Long id : testIds)
        {
            allSnapshots.add(getTestSnapshot(id));
        }
        if (resetMetrics)
        {
            // A version of -1 is passed when metrics are being reset; otherwise the current model
            // version is kept.
            eventStore.reset(-1, getEnrolledIds(), allSnapshots);
        }
        else
        {
            // Requires the engine to already have a current state; without one, this line throws
            // NullPointerException.
            int version = getCurrentState().getModel().getVersion();
            eventStore.reset(version, getEnrolledIds(), allSnapshots);
        }

        enrollmentStore.update(getCurrentConfig());

        metricsStore.setVariants(listenerVariants);
        metricsStore.update(listenerVariants.getStart(), listenerVariants.getEnd());

        Map<String, Object> settingValues;
        try
        {
            settingValues = settings.getValues();
        }
        catch (RuntimeException e)
        {
            Log.error(TAG, STRINGS[13], e);
            // If reading the settings fails, an empty map is used so that the rest of the
            // configuration still gets processed.
            settingValues = new HashMap<>();
        }


        if (attributeStore.putAll(EventKey.SETTINGS, settingValues))
        {
            // A change in the settings scope resets the enrolled tests again, using the snapshots
            // taken at the start of this method.
            eventStore.resetTests(getEnrolledIds(), allSnapshots);
        }
        uploader.schedule();

        // run the non-trivial tasks on async thread
        runAsyncUpdate();
        // also notify subscribers
        this.notifyListeners();
    }

    /**
     * Submits DispatchCallbacksTask to the background pool; the task runs on a pool thread, not
     * within this locked call.
     */
    final synchronized void runAsyncUpdate()
    {
        ThreadPools.background.submit(new DispatchCallbacksTask(this));
    }

    /**
     * Copies the processed listeners under the lock and then posts one notifier to the main
     * thread, outside the lock. A listener added after the copy is not told about this round.
     */
    final void notifyListeners()
    {
        List<Apptimize.OnExperimentsProcessedListener> listeners;
        synchronized (this)
        {
            listeners = new LinkedList<>(this.processedListeners);
        }
        EnvironmentUtils.runOnMainThread(new ExperimentsProcessedNotifier(this, listeners));
    }

    /**
     * Reads the listener under the lock, then builds the test info and posts it outside the lock;
     * with no listener, no info is built.
     */
    void notifyUnenrolled(final Result unenrolledTest, final Apptimize.UnenrollmentReason reason)
    {
        Apptimize.OnTestEnrollmentChangedListener listener = null;
        synchronized (this)
        {
            listener = this.enrollmentListener;
        }
        if (null != listener)
        {
            final ApptimizeTestInfo info = buildTestInfo(unenrolledTest);
            EnvironmentUtils.runOnMainThread(new UnenrollNotifier(this, listener, info, reason));
        }
    }

    void notifyEnrolled(final Result enrolledTest)
    {
        Apptimize.OnTestEnrollmentChangedListener listener = null;
        synchronized (this)
        {
            listener = this.enrollmentListener;
        }
        if (null != listener)
        {
            final ApptimizeTestInfo info = buildTestInfo(enrolledTest);
            EnvironmentUtils.runOnMainThread(new EnrollNotifier(this, listener, info));
        }
    }

    /**
     * Uses version 0 while the engine has no current state. The timestamp is taken when the
     * context is built, so each refresh or trackEvent call sees its own time.
     */
    final synchronized EvaluationContext buildRuntimeState()
    {
        int version = 0;
        if (getCurrentState() != null)
        {
            version = getCurrentState().getModel().getVersion();
        }

        return new EvaluationContext(
            this.settings,
            this.getDeviceAttributes(),
            this.getUserAttributes(),
            this.getFeatureFlags(),
            this.getHistory(),
            this.getGroups(),
            this.timeProvider.getTime(),
            version
        );
    }

    /**
     * Adds a test ID to the list of test IDs that the SDK is tracking.
     * @param id The test id to be added to the tracked test IDs.
     */
    public synchronized void addTestId(final Long id) {
        if (this.shutdown) {
            return;
        }
        this.trackedTestIds.add(id);
        this.refreshState(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        this.persistTestIds();
    }

    /**
     * Removes a test ID with the given identifier from the list of the SDK tracked tests.
     * @param id The test ID to be removed from the tracked test IDs.
     */
    public synchronized void removeTestId(final Long id) {
        if (this.shutdown) {
            return;
        }
        this.trackedTestIds.remove(id);
        this.refreshState(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        this.persistTestIds();
    }

    /**
     * Clears all tracked test IDs from the SDK's list of tracked test IDs.
     */
    public synchronized void clearTestIds() {
        if (this.shutdown) {
            return;
        }
        this.trackedTestIds.clear();
        this.refreshState(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        this.persistTestIds();
    }

    public synchronized void addListener(Listener listener)
    {
        this.listeners.add(listener);
    }

    public synchronized void addObserver(EventListener observer)
    {
        this.observers.add(observer);
    }

    /**
     * When no state has been stored yet, the change is only logged and the ids stay in memory
     * until a later call finds stored state. withActiveIds builds the new state that gets saved.
     */
    public synchronized void persistTestIds()
    {
        if (shutdown)
        {
            return;
        }
        ExperimentState state = stateHolder.getState();
        if (state == null)
        {
            Log.verbose(TAG, STRINGS[6]);
            return;
        }
        // Create a new ExperimentState with the tracked test IDs set
        state = state.withActiveIds(this.trackedTestIds);

        // save the state
        stateHolder.setState(state);
    }

    /**
     * Writes the user id through EnvironmentUtils rather than through stateHolder; stored state
     * only gates whether the write happens.
     */
    public synchronized void persistUserId()
    {
        if (shutdown)
        {
            return;
        }
        ExperimentState state = stateHolder.getState();
        if (state == null)
        {
            Log.verbose(TAG, STRINGS[65]);
            return;
        }
        // save the user id
        EnvironmentUtils.storeIdentifier(context, this.userId);
    }

    /**
     * Returns null when no state is stored.
     */
    public synchronized Long getLastUpdateTime()
    {
        ExperimentState state = stateHolder.getState();
        if (state != null)
        {
            return state.getLastUpdateTime();
        }
        return null;
    }

    /**
     * When the settings are not enabled, each delta goes to the owner through ownerBridge, if one
     * exists. Otherwise the deltas are summed locally: for example, +1, +1, -1, -1 brings
     * pendingCount to 0, and the engine is dispatched under the lock. A sum that passes through
     * zero only in between calls does not trigger a dispatch.
     */
    void adjustActiveCount(Integer delta)
    {
        Log.fine(TAG, STRINGS[12] + delta);
        if (!appConfig.getSettings().isEnabled())
        {
            if (ownerBridge != null)
            {
                ownerBridge.sendToOwner(STRINGS[11], delta);
            }
        }
        else
        {
            pendingCount += delta;
            Log.fine(TAG, STRINGS[10] + pendingCount);
            // dispatch immediately upon queue empty
            if (0 == pendingCount)
            {
                synchronized (this)
                {
                    experimentEngine.dispatch();
                }
            }
        }
    }

    public void registerLifecycleCallbacks(AppStateSource source)
    {
        source.register(new ManagerLifecycleCallbacks(this));
    }

    /**
     * Hands the events to the store without taking the manager's lock.
     */
    public void recordEvents(List<ObjectComparator> events)
    {
        if (this.shutdown)
        {
            return;
        }
        eventStore.record(events);
    }

    public void sendEvents(List<ObjectComparator> events)
    {
        if (this.shutdown)
        {
            return;
        }
        eventStore.send(events);
    }

    /**
     * Looks the name up among the active variables first and then among all variables, logging a
     * notice when only the second lookup finds it; it returns null if neither does. The finally
     * block notifies observers whenever the name maps to a test id, even when the value came back
     * null, and it runs after the lock is released.
     */
    public VariableValue getVariable(String name)
    {
        if (this.shutdown)
        {
            return null;
        }
        Long experimentId = null;
        try
        {
            synchronized (this)
            {
                final Assignments currentConfig = getCurrentConfig();
                if (null == currentConfig)
                {
                    return null;
                }
                experimentId = currentConfig.getTestIdsByVariable().get(name);
                VariableValue value = currentConfig.getActiveVariables().get(name);
                if (null != value)
                {
                    return value;
                }

                value = currentConfig.getAllVariables().get(name);
                if (null != value)
                {
                    // The notice wording depends on whether the inactive value is a
                    // TestDefinition.
                    if(value instanceof TestDefinition) {
                        Log.notice(TAG, STRINGS[60] + ModelEntry.format(name) + STRINGS[61]);
                    } else {
                        Log.notice(TAG, STRINGS[62] + ModelEntry.format(name) + STRINGS[63]);
                    }
                }
                return value;
            }
        }
        finally
        {
            if (null != experimentId)
            {
                notifyObservers(experimentId);
            }
        }
    }

    private void notifyObservers(long testId)
    {
        for (EventListener observer : observers)
        {
            observer.onTestAccessed(testId);
        }
    }

    private void notifyObserversOfEvent(String eventName,
                                        EventData eventData,
                                        Map<String, Object> properties) {
        for (EventListener observer : observers)
        {
            observer.onEvent(eventName, eventData, properties);
        }
    }

    /**
     * Notifies the run listeners about the given test on the main thread.
     */
    private void notifyRunListeners(Long testId, boolean allowEnrollNotifications)
    {
        Assignments assignments;
        Apptimize.OnExperimentRunListener experimentRunListener;
        Apptimize.OnTestRunListener testRunListener;
        Result matching = null;
        synchronized (this)
        {
            assignments = getCurrentConfig();
            if (null == assignments)
            {
                return;
            }
            experimentRunListener = this.experimentRunListener;
            testRunListener = this.testRunListener;

            BaseModel experimentsModel = assignments.getState().getModel();

            // Only a ResponseModel can supply a result; any other model leaves matching null, and
            // the method returns without notifying.
            if (experimentsModel instanceof ResponseModel)
            {
                ResponseModel responseModel = (ResponseModel) experimentsModel;

                matching = responseModel.findResult(testId, appKey, userId);

                if (allowEnrollNotifications)
                {
                    reportToExternal(matching);
                }
            }
        }

        if (null == matching)
        {
            return;
        }

        String listenerStatus = (null != experimentRunListener ? STRINGS[55] : STRINGS[52]);
        DebugConsole.print(STRINGS[54] + allowEnrollNotifications + STRINGS[53] + listenerStatus + " " +
            matching.getTestId() + "" + matching.getTestName() + "" + matching.getVariantName());

        if (null != experimentRunListener)
        {
            EnvironmentUtils.runOnMainThread(new ExperimentRunNotifier(this, experimentRunListener, matching, allowEnrollNotifications));
        }

        if (null != testRunListener)
        {
            final ApptimizeTestInfo info = buildTestInfo(matching);
            EnvironmentUtils.runOnMainThread(new TestRunNotifier(this, testRunListener, info, allowEnrollNotifications));
        }
    }

    /**
     * Runs a sequence of guards: it needs assignments, a test id mapped to the feature, a result
     * for that test, and the feature among the active variables. Any missing piece ends the call
     * silently. Listeners are notified on every activation, but metric, event and persistence work
     * happens only on the first activation per configuration.
     */
    public synchronized void activateTest(String feature)
    {
        if (this.shutdown)
        {
            return;
        }
        Assignments assignments = getCurrentConfig();
        if (null == assignments)
            return;
        Long experimentId = assignments.getTestIdsByVariable().get(feature);
        if (null == experimentId)
            return;

        Result matchingTest = findTest(experimentId);

        if (null == matchingTest)
            return;
        if (!assignments.getActiveVariables().containsKey(feature))
        {
            return;
        }

        // The changed result from the enrollment store decides whether the run listeners treat
        // this call as an enrollment notification.
        boolean changed = enrollmentStore.enroll(experimentId, matchingTest.getCycle());

        notifyRunListeners(experimentId, changed);

        // A false result means the test was already activated since the last processNewConfig, so
        // the method stops before repeating metric, event and persistence work.
        if (!activatedTests.add(experimentId))
        {
            return;
        }

        if (DebugConsole.instance != null)
        {
            DebugConsole.print(STRINGS[64] + experimentId + "" +
                matchingTest.getTestName() + "" + matchingTest.getVariantName());
        }
        metricsStore.markEnrolled(experimentId);
        eventStore.enroll(getTestSnapshot(experimentId));

        persistTestEnrollment(experimentId);

        uploader.schedule();
    }

    /**
     * Prefers the engine's current state and falls back to the state of the current assignments.
     * It returns null when neither state exists or the model is not a ResponseModel.
     */
    private Result findTest(long experimentId)
    {
        ExperimentState experimentState = experimentEngine.getCurrentState();
        if (null == experimentState)
        {
            final Assignments currentConfig = getCurrentConfig();
            experimentState = currentConfig.getState();
            if (null == experimentState)
            {
                return null;
            }
        }

        BaseModel model = experimentState.getModel();

        if (!(model instanceof ResponseModel))
            return null;

        return ((ResponseModel) model).findResult(experimentId, appKey, userId);
    }

    /**
     * An unknown test yields placeholders: id 42 with no result becomes a snapshot of (42, -1,
     * -1).
     */
    private TestSnapshot getTestSnapshot(long experimentId)
    {
        Result result = findTest(experimentId);
        if (result == null)
        {
            return new TestSnapshot(experimentId, -1L, -1L);
        }

        return new TestSnapshot(result.getTestId(), result.getVariantId(), result.getCycle());
    }

    /**
     * Skips tests whose cycle is -1. Otherwise it writes the cycle under two ENROLLMENT keys, one
     * built from the experiment id and variant id and one built from the scope id and variant id.
     * Writing to the ENROLLMENT scope never schedules a refresh, as setScopedAttributes shows.
     */
    private void persistTestEnrollment(long experimentId)
    {
        Result matchingTest = findTest(experimentId);

        if (null == matchingTest)
        {
            return;
        }
        if (matchingTest.getCycle() == -1)
        {
            return;
        }

        String legacyKey = "" + experimentId + "" + matchingTest.getVariantId();
        String scopedKey = "" + matchingTest.getScopeId() + "" + matchingTest.getVariantId();

        // The write is skipped only when both keys exist; if just one is present, both are
        // rewritten.
        if (attributeStore.get(EventKey.ENROLLMENT, legacyKey) != null && attributeStore.get(EventKey.ENROLLMENT, scopedKey) != null)
        {
            Log.info(TAG, STRINGS[21]);
            return;
        }

        Log.info(TAG, STRINGS[24] + legacyKey + STRINGS[23] + scopedKey + STRINGS[22] + String.valueOf(matchingTest.getCycle()));

        // buildTestInfo reads the experiment-id key back as its timesEvaluated count.
        setAttribute(EventKey.ENROLLMENT, legacyKey, new Integer(matchingTest.getCycle()));
        setAttribute(EventKey.ENROLLMENT, scopedKey, new Integer(matchingTest.getCycle()));
    }

    /**
     * Uses two separate locked sections, so the lock is released between the duplicate check and
     * the enrollment work. A repeat activation re-notifies the run listeners with enrollment
     * notifications off, and only while the test is still enrolled. Metrics are marked for any
     * first activation, but the event store, enrollment store, listeners and persistence see only
     * tests that are currently enrolled. The finally block tells observers even if the enrollment
     * work throws.
     */
    public void enrollTest(final long testId)
    {
        if (this.shutdown)
        {
            Analytics.log(STRINGS[0] + testId);
            return;
        }

        Analytics.log(STRINGS[3] + testId);

        synchronized (this) {
            if (!activatedTests.add(testId)) {
                Analytics.logValue(STRINGS[4], testId);
                if (this.getEnrolledIds().contains(testId)) {
                    Analytics.logValue(STRINGS[2], testId);
                    this.notifyRunListeners(testId, false);
                }
                return;
            }
        }

        try
        {
            synchronized (this)
            {
                this.metricsStore.markEnrolled(testId);
                final Set<Long> ids = this.getEnrolledIds();
                if (ids.contains(testId))
                {
                    Analytics.logValue(STRINGS[1], testId);
                    this.eventStore.enroll(this.getTestSnapshot(testId));

                    boolean changed = false;
                    final Result result = this.findTest(testId);
                    if (null != result)
                    {
                        // With no result for the test, changed stays false and the listeners get
                        // no enrollment notification.
                        changed = this.enrollmentStore.enroll(testId, result.getCycle());
                    }
                    this.notifyRunListeners(testId, changed);
                    this.persistTestEnrollment(testId);
                }
                this.uploader.schedule();
            }
        }
        finally
        {
            this.notifyObservers(testId);
        }
    }

    /**
     * Records the metric and a CUSTOM event that carries the value under one parameter key.
     * Observers are told inside the lock here, unlike in recordTypedEvent.
     */
    public void recordValue(String metricId, double value)
    {
        if (this.shutdown)
        {
            return;
        }
        synchronized (this)
        {
            this.metricsStore.recordValue(metricId, value);
            final Map<String, Object> parameters = new HashMap<>();
            parameters.put(STRINGS[66], value);
            this.eventStore.addEvent(metricId, EventData.CUSTOM, parameters);
            this.notifyObserversOfEvent(metricId, EventData.CUSTOM, parameters);
            this.uploader.schedule();
        }
    }

    /**
     * Counts the event as a value of 1.0 and queues a CUSTOM event with no parameters.
     */
    public void recordEvent(String metricId)
    {
        if (this.shutdown)
        {
            return;
        }
        synchronized (this)
        {
            this.metricsStore.recordValue(metricId, 1.0);
            final Map<String, Object> parameters = new HashMap<>();
            this.eventStore.addEvent(metricId, EventData.CUSTOM, parameters);
            this.notifyObserversOfEvent(metricId, EventData.CUSTOM, parameters);
            this.uploader.schedule();
        }
    }

    /**
     * The debug print comes before the null check and substitutes a placeholder for a missing
     * name, and a null name then throws NullPointerException. Observers are told before the lock
     * is taken. INTERNAL and SYSTEM events skip metrics but are still queued for upload.
     */
    public void recordTypedEvent(
        String eventName,
        EventData eventData,
        Map<String, Object> properties)
    {
        if (this.shutdown)
        {
            return;
        }
        if (DebugConsole.instance != null)
        {
            DebugConsole.print(STRINGS[50] + eventData + STRINGS[49] + (null == eventName ? STRINGS[51] : eventName) + "");
        }

        if (null == eventName)
        {
            throw new NullPointerException(STRINGS[48]);
        }

        this.notifyObserversOfEvent(eventName, eventData, properties);

        synchronized (this)
        {
            if (eventData != EventData.INTERNAL && eventData != EventData.SYSTEM)
            {
                // The metric name is the event type's prefix followed by the name from
                // buildEventName.
                this.metricsStore.recordValue(eventData.getV3Prefix() + buildEventName(eventName, eventData, properties), 1.0);
            }
            this.eventStore.addEvent(eventName, eventData, properties);
            this.uploader.schedule();
        }
    }

    /**
     * Only INTERACTION and SCREEN events get a rebuilt name; every other type returns eventName
     * unchanged. For those two types properties must be non-null, and the result can be empty when
     * none of the checked keys are present.
     */
    private static String buildEventName(
        String eventName,
        EventData eventData,
        Map<String, Object> properties)
    {
        // Build name from other fields
        if(eventData == EventData.INTERACTION || eventData == EventData.SCREEN) {
            String newEventName = "";
            if (properties.containsKey(STRINGS[26])) {
                newEventName += properties.get(STRINGS[34]);
            }
            // Calling equals on the constant means a missing property just fails the match; one
            // property value chooses which second part, if any, is appended.
            if (STRINGS[27].equals(properties.get(STRINGS[38]))) {
                if (properties.containsKey(STRINGS[36])) {
                    if (newEventName.length() > 0) {
                        newEventName += STRINGS[31];
                    }
                    newEventName += properties.get(STRINGS[29]);
                }
            } else if (STRINGS[39].equals(properties.get(STRINGS[40]))) {
                if (properties.containsKey(STRINGS[25])) {
                    if (newEventName.length() > 0) {
                        newEventName += STRINGS[30];
                    }
                    newEventName += properties.get(STRINGS[35]);
                }
            }
            // The last part is appended between separators when text already exists, and on its
            // own otherwise.
            if (properties.containsKey(STRINGS[37])) {
                if (newEventName.length() > 0) {
                    newEventName += STRINGS[33] + properties.get(STRINGS[32]) + "";
                } else {
                    newEventName += properties.get(STRINGS[28]);
                }
            }
            return newEventName;
        }
        return eventName;
    }

    /**
     * Passes the event to the store's logEvent only; no metric is recorded and no observers are
     * told.
     */
    public void logEvent(String eventName, Map<String,Object> properties)
    {
        if (this.shutdown)
        {
            return;
        }
        synchronized (this)
        {
            this.eventStore.logEvent(eventName, properties);
            this.uploader.schedule();
        }
    }

    /**
     * Same effect as recordEvent, except that observers are told before the lock is taken.
     */
    public void logSimpleEvent(String eventName)
    {
        if (this.shutdown)
        {
            return;
        }
        Map<String,Object> properties = new HashMap<>();
        this.notifyObserversOfEvent(eventName, EventData.CUSTOM, properties);
        synchronized (this)
        {
            this.metricsStore.recordValue(eventName, 1.0);
            this.eventStore.addEvent(eventName, EventData.CUSTOM, properties);
            this.uploader.schedule();
        }
    }

    /**
     * Like recordValue, except that the metric goes through metricsStore.addValue instead of
     * recordValue.
     */
    public void addValue(String metricId, double value)
    {
        if (this.shutdown)
        {
            return;
        }

        synchronized (this)
        {
            this.metricsStore.addValue(metricId, value);
            final Map<String, Object> parameters = new HashMap<>();
            parameters.put(STRINGS[5], value);
            this.eventStore.addEvent(metricId, EventData.CUSTOM, parameters);
            this.notifyObserversOfEvent(metricId, EventData.CUSTOM, parameters);
            this.uploader.schedule();
        }
    }

    /**
     * Snapshots the state, variants, attributes, threshold, pending events and result handlers
     * under the lock, then uploads outside it. It returns early when there is no state or no
     * handlers. Only a non-null connection marks the variants and events as uploaded.
     */
    public void uploadEvents()
    {
        if (this.shutdown)
        {
            return;
        }

        final VariantSet listenerVariants;
        final Map<String, String> attributes;
        final Map<String, Object> privateAttributes;
        final long index;
        final List events;
        final List<Result> allResults;
        ExperimentState state = null;
        synchronized (this)
        {
            state = experimentEngine.getCurrentState();
            if (state == null)
            {
                Log.status(TAG, STRINGS[68]);
                return;
            }
            listenerVariants = metricsStore.getVariants();
            attributes = attributeStore.getAllAttributes();
            privateAttributes = attributeStore.getDeviceAttributes();
            index = metricsStore.getThreshold();
            events = eventStore.getPending();
            allResults = state.getModel().collectHandlers();
            if (allResults == null || allResults.size() == 0)
            {
                Log.status(TAG, STRINGS[67]);
                return;
            }
        }

        HttpURLConnection urlConnection = uploader.upload(allResults, state, listenerVariants, attributes, privateAttributes, index, events, getCurrentConfig());
        // A null connection leaves the variants and events unmarked.
        if (null != urlConnection)
        {
            metricsStore.markUploaded(listenerVariants);
            eventStore.markSent(events, urlConnection);
        }
    }

    /**
     * The flag is set first and under the lock, so synchronized entry points that start afterward
     * return early. Nothing shown here clears it again.
     */
    public synchronized void shutdown()
    {
        this.shutdown = true;
        this.eventStore.shutdown();
        this.metricsStore.shutdown();
        uploader.shutdown();
    }

    /**
     * Returns a new empty list when the manager is shut down or has no assignments.
     */
    public synchronized List<Outcome> getExperiments()
    {
        if (this.shutdown)
        {
            return new ArrayList<>();
        }
        final Assignments currentConfig = this.experimentEngine.getAssignments();
        if (null == currentConfig)
        {
            return new ArrayList<>();
        }
        else
        {
            return currentConfig.getOutcomes();
        }
    }

    public synchronized ExperimentState getCurrentState()
    {
        return this.experimentEngine.getCurrentState();
    }

    // --
    /// Attributes setters
    // --

    public synchronized void setAttributes(final Map<String, Object> attributes)
    {
        this.setScopedAttributes(EventKey.CUSTOMER, attributes);
    }

    /**
     * Wraps the single key/value pair in SingleAttributeMap, so it goes through the same path as a
     * full map.
     */
    public synchronized void setAttribute(EventKey eventKey, String key, Object value)
    {
        this.setScopedAttributes(eventKey, new SingleAttributeMap(this, key, value));
    }

    public synchronized void setScopedAttributes(EventKey eventKey, Map<String, Object> scopedAttributes)
    {
        if (this.shutdown)
        {
            return;
        }
        // ENROLLMENT writes never trigger a refresh; other scopes trigger one only when putAll
        // reports a change.
        boolean changed = attributeStore.putAll(eventKey, scopedAttributes);
        if (changed && eventKey != EventKey.ENROLLMENT)
        {
            this.scheduleUpdate(STRINGS[41]);
        }
    }

    public synchronized void clearScope(EventKey eventKey)
    {
        this.clearAttributes(Arrays.asList(eventKey));
    }

    /**
     * Schedules an update after clearing, even if every cleared scope was already empty.
     */
    public synchronized void clearAttributes(List<EventKey> eventKeyList)
    {
        if (this.shutdown)
        {
            return;
        }
        for (EventKey eventKey : eventKeyList)
        {
            attributeStore.clear(eventKey);
        }
        this.scheduleUpdate(STRINGS[9]);
    }

    /**
     * Refreshes only when the current model is a ResponseModel; the reason string travels with
     * ListenerUpdateCallback.
     */
    synchronized void scheduleUpdate(String reason)
    {
        ExperimentState state = experimentEngine.getCurrentState();
        if (state != null && state.getModel() instanceof ResponseModel)
        {
            refreshState(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new ListenerUpdateCallback(this, reason));
        }
    }

    /**
     * Looks up a class by name and two of its declared methods. A missing class is logged at debug
     * level, a missing method as a warning. If the second lookup fails, logMethod can stay set
     * while setTestIdsMethod stays null, and reportToExternal then does nothing.
     */
    private synchronized void initReflection()
    {
        try
        {
            Class<?> clazz = Class.forName(STRINGS[44]);
            logMethod = clazz.getDeclaredMethod(STRINGS[42], String.class, Map.class);
            setTestIdsMethod = clazz.getDeclaredMethod(STRINGS[46], String.class, String[].class);
            Log.debug(TAG, STRINGS[45]);
        }
        catch (ClassNotFoundException e)
        {
            Log.debug(TAG, STRINGS[43]);
        }
        catch (NoSuchMethodException e)
        {
            Log.warn(TAG, STRINGS[47]);
        }
    }

    /**
     * Calls both methods with a null receiver, as static methods. It first logs an event carrying
     * the test and variant names, then passes the name-plus-variant strings of every test the user
     * has participated in.
     */
    public synchronized void reportToExternal(Result result)
    {
        if (logMethod != null && setTestIdsMethod != null && reportingEnabled)
        {
            try
            {
                String eventName = STRINGS[17];

                String title = result.getTestName();
                String variant = result.getVariantName();

                Map<String, String> properties = new HashMap<>();
                properties.put(STRINGS[19], result.getTestName());
                properties.put(STRINGS[18], result.getVariantName());
                properties.put(STRINGS[16], title + "" + variant);

                logMethod.invoke(null, eventName, properties);

                Map<String, ApptimizeTestInfo> testInfo = getTestInfos();
                List<String> arrayList = new ArrayList<>();
                for (String key : testInfo.keySet())
                {
                    ApptimizeTestInfo testResult = testInfo.get(key);
                    if (testResult.userHasParticipated())
                    {
                        arrayList.add(testResult.getTestName() + "" + testResult.getEnrolledVariantName());
                    }
                }

                String[] values = new String[arrayList.size()];
                values = arrayList.toArray(values);

                // The cast to Object passes the array as one argument instead of letting invoke
                // spread it as varargs.
                setTestIdsMethod.invoke(null, eventName, (Object)values);
            }
            catch (IllegalAccessException e)
            {
                Log.warn(TAG, STRINGS[20]);
            }
            catch (InvocationTargetException e)
            {
                Log.warn(TAG, STRINGS[15]);
            }
        }
    }

    /**
     * Takes the effective enrolled date from the result's start time and the user enrolled date
     * from the enrollment store; either can be null. timesEvaluated is read from the ENROLLMENT
     * scope under a key built from the test id and variant id, and it defaults to 0 when that key
     * is absent.
     */
    private ApptimizeTestInfo buildTestInfo(Result result)
    {
        Long testId = result.getTestId();
        Date userEnrolledDate = null;
        Date effectiveEnrolledDate = null;
        if (null != result.getStartTime())
        {
            effectiveEnrolledDate = new Date(result.getStartTime());
        }
        Map<Long, Long> enrollmentTimes = enrollmentStore.getEnrollmentTimes();
        if (enrollmentTimes.containsKey(testId))
        {
            userEnrolledDate = new Date(enrollmentTimes.get(testId));
        }

        String key = "" + testId + "" + result.getVariantId();

        Integer timesEvaluated = (Integer) attributeStore.get(EventKey.ENROLLMENT, key);
        if (timesEvaluated == null)
        {
            timesEvaluated = 0;
        }

        return new ApptimizeTestInfo(
            result.getTestName(),
            result.getScopeId(),
            result.getDescription(),
            result.getVariantName(),
            testId,
            effectiveEnrolledDate,
            userEnrolledDate,
            enrollmentStore.getEnrollmentTime(testId),
            result.getVariantId(), result.getCycle(), timesEvaluated, getUserId(), getAppKey());
    }

    /**
     * Builds an unmodifiable map keyed by test name, covering each enrolled test that has a
     * result. Enrolled ids without a result are skipped with a warning, and if two tests share a
     * name, the later one overwrites the earlier.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos()
    {
        Map<String, ApptimizeTestInfo> results = new HashMap<>();

        ExperimentState state = experimentEngine.getCurrentState();

        if (state == null)
        {
            return Collections.unmodifiableMap(results);
        }

        BaseModel model = state.getModel();
        if (!(model instanceof ResponseModel))
        {
            return Collections.unmodifiableMap(results);
        }
        ResponseModel responseModel = (ResponseModel)model;

        for (Long testId : this.getEnrolledIds())
        {
            Result result = responseModel.findResult(testId.longValue(), appKey, userId);

            if (result == null)
            {
                Log.warn(TAG, STRINGS[7] + testId + STRINGS[8]);
                continue;
            }

            final ApptimizeTestInfo info = this.buildTestInfo(result);

            results.put(result.getTestName(), info);
        }

        return Collections.unmodifiableMap(results);
    }

    /**
     * Iterates the model's triggers instead of the enrolled ids, keys the map by test id, and
     * skips triggers that select no result for this user. Both the outer map and each inner map
     * are unmodifiable.
     */
    public synchronized Map<Long, Map<String, Object>> getTestDetails()
    {
        Map<Long, Map<String, Object>> results = new HashMap<>();

        ExperimentState state = experimentEngine.getCurrentState();

        if (state == null)
        {
            return Collections.unmodifiableMap(results);
        }

        BaseModel model = state.getModel();
        if (!(model instanceof ResponseModel))
        {
            return Collections.unmodifiableMap(results);
        }
        ResponseModel responseModel = (ResponseModel)model;

        for (Payload test : responseModel.getTriggers())
        {
            Result result = test.select(appKey, userId);
            if (result == null) continue;
            Map<String, Object> current = new HashMap<>();
            current.put(STRINGS[57], result.getTestId());
            current.put(STRINGS[59], result.getVariantName());
            current.put(STRINGS[56], result.getScopeId());
            current.put(STRINGS[58], result.getTestName());
            results.put(result.getTestId(), Collections.unmodifiableMap(current));
        }

        return Collections.unmodifiableMap(results);
    }

    /**
     * The order matters here. Unenrollments are reported while the old userId is still set. The
     * new id is then pushed to the event store and the engine, the user-related scopes are cleared
     * (which schedules a refresh), and the diff against null reports the new user's assignments.
     */
    public synchronized void setUserId(String userId)
    {
        if (!DeviceIdentifier.areEqual(this.userId, userId))
        {
            unenrollAllTests(experimentEngine.getAssignments());

            this.userId = userId;
            eventStore.setUserId(this.userId);
            experimentEngine.setUserId(this.userId);
            clearAttributes(Arrays.asList(EventKey.CUSTOMER, EventKey.USER, EventKey.USER_PROPERTIES, EventKey.USER_HISTORY, EventKey.USER_SESSION));
            diffAssignments(null, experimentEngine.getAssignments());
        }
    }

    /**
     * Not synchronized; it reads the field directly.
     */
    public String getUserId()
    {
        return userId;
    }

    public String getAppKey()
    {
        return appKey;
    }

    public synchronized void setRunListener(Apptimize.OnExperimentRunListener listener)
    {
        this.experimentRunListener = listener;
    }

    public synchronized void setTestRunListener(Apptimize.OnTestRunListener testRunListener)
    {
        this.testRunListener = testRunListener;
    }

    public synchronized void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener enrollmentListener)
    {
        this.enrollmentListener = enrollmentListener;
    }

    public synchronized void addProcessedListener(Apptimize.OnExperimentsProcessedListener processedListener)
    {
        this.processedListeners.add(processedListener);
    }

    public synchronized void removeProcessedListener(Apptimize.OnExperimentsProcessedListener processedListener)
    {
        this.processedListeners.remove(processedListener);
    }

    final synchronized Set<Long> getEnrolledIds()
    {
        return this.experimentEngine.getEnrolledIds();
    }

    public synchronized ValueLookup getSettings()
    {
        return this.settings;
    }

    public synchronized Assignments getCurrentConfig()
    {
        return experimentEngine.getAssignments();
    }

    public synchronized Map<String, Object> getDeviceAttributes()
    {
        return Collections.unmodifiableMap(attributeStore.getDeviceAttributes());
    }

    /**
     * Returned as the store gives it, without the unmodifiable wrapper that getDeviceAttributes
     * adds.
     */
    public synchronized Map<String, Object> getUserAttributes()
    {
        return attributeStore.getUserAttributes();
    }

    public synchronized Map<String, Object> getAttributes(AttributeGroup group)
    {
        return attributeStore.getAttributes(group);
    }

    public synchronized Map<String, Object> getScopeAttributes(EventKey eventKey)
    {
        return attributeStore.getScope(eventKey);
    }

    public synchronized Map<String, Boolean> getFeatureFlags()
    {
        return Collections.unmodifiableMap(featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getGroups() { return Collections.unmodifiableMap(groupStore.getCache()); }

    public synchronized List<Map<String, Object>> getHistory()
    {
        return Collections.unmodifiableList(scopeStore.getHistory());
    }

    /**
     * Static, so any AttributeStore's scope can be read without a manager instance.
     */
    public static Map<String, Object> getScopedMap(AttributeStore attributeStore, EventKey eventKey)
    {
        return attributeStore.getScope(eventKey);
    }
}
