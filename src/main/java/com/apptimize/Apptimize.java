/*
 * Holds the SDK's process-wide state in static fields and starts it in two steps. setup checks and
 * copies the properties, reads the intervals and log level, and builds the execution context,
 * rollout policy, config cache and init gate. It then starts the SDK thread and core, and runs the
 * enable request when the cache allows it. initialize builds the stores, experiment manager,
 * network, reporter, controller and trackers, then publishes the controller in instance and starts
 * configuration refresh. disable stops those parts, and onEnabled resumes a start that setup
 * deferred.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's entry point. {@link #setup(Context, String)} starts the SDK for an app key; the
 * listener interfaces here are what the app implements to hear about its tests.
 */
public final class Apptimize {

    /** Hears that the user ran a variant of a test. */
    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName, boolean firstRun);
    }

    /** Hears that the user ran a test, with its info. */
    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun);
    }

    /** Hears that the user was enrolled in or unenrolled from a test. */
    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    /** Hears that a new configuration has been processed. */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /** Why the user left a test. */
    public enum UnenrollmentReason {
        /** The test no longer assigns the user a variant. */
        UNASSIGNED,
        /** The customer user id changed. */
        CUSTOMER_USER_ID_CHANGED
    }

    /** Settings that conditions can test for: the SDK's properties given at setup. */
    static final class PropertiesLookup implements ValueLookup {
        private final Properties properties;

        PropertiesLookup(Properties properties) {
            this.properties = properties;
        }

        @Override
        public boolean hasValue(String name) {
            return properties.containsKey(name);
        }

        @Override
        public Object getValue(String name) {
            // getProperty returns null for a non-string value even when hasValue is true.
            return properties.getProperty(name);
        }

        @Override
        public Map<String, Object> getValues() {
            // Only entries whose key and value are both strings appear, since stringPropertyNames
            // skips the rest.
            Map<String, Object> values = new HashMap<String, Object>();
            for (String name : properties.stringPropertyNames()) {
                values.put(name, properties.getProperty(name));
            }
            return values;
        }
    }

    static final String logTag = Apptimize.class.getSimpleName();
    /** Upload delay when the properties give no polling interval (ms). */
    static final long DEFAULT_UPLOAD_DELAY_MS = 3000L;
    /** Number of metric entries above which they are uploaded at once. */
    static final long METRICS_THRESHOLD = 100L;
    /** Number of scoped records (e.g. past sessions) kept in the user's history. */
    static final int HISTORY_CAPACITY = 100;
    /** Round length of the hang watchdog (ms). */
    static final int WATCHDOG_INTERVAL_MS = 5000;

    /** The SDK's core state in this process; set by setup. */
    static volatile ApptimizeCore core;
    /** The public controller; set once the SDK has started. */
    public static volatile ExperimentController instance;
    /** True from setup until the kill switch. */
    static volatile boolean active;
    /** Values set for variables through the SDK (see {@link ApptimizeVar#setValue}). */
    static final Map<ApptimizeVar, Object> variables = Collections.synchronizedMap(new HashMap<ApptimizeVar, Object>());
    /** Control-flow switch of the rollout decision; stays false. */
    static boolean controlFlag;

    static volatile ControlHandler controlHandler;
    static volatile ActivityTracker activityTracker;
    static volatile ImageCacheManager imageCacheManager;
    /**
     * Kept as Object; initialize stores the tracker made by TrackerCreateTask here and casts the
     * same object to LifecycleTracker where it is used.
     */
    static volatile Object lifecycleTracker;

    // what setup was given, for the start (now, or deferred until the device is enabled)
    private static Context appContext;
    // the context given to setup (an activity, if the app passed one), until the tracker has seen it
    private static java.lang.ref.WeakReference<Context> setupContext;
    private static String appKey;
    private static ApptimizeOptions options;
    private static Properties properties;
    /**
     * Built anew by each setup that gets past its checks, and shared by every part that initialize
     * creates.
     */
    private static ExecutionContext config;
    private static ConfigCache configCache;
    private static InitGate initGate;
    /**
     * Also decides in initialize whether there is a URL to download from, and whether refreshing
     * happens at all.
     */
    private static String serverUrl;
    /**
     * Null after a ConfigException while reading; a null value makes the uploader use
     * DEFAULT_UPLOAD_DELAY_MS.
     */
    private static Long pollingInterval;
    /**
     * Non-null means repeated refreshes with this delay in ms; null means a single refresh at
     * start.
     */
    private static Long refreshInterval;
    /**
     * The refresh executor, kept so that disable can shut it down.
     */
    private static ScheduledExecutorService refresher;

    public static void setup(Context context, String appKey) {
        // Delegates with no options and no properties; both get defaults inside the full setup.
        setup(context, appKey, null, null);
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        setup(context, appKey, options, null);
    }

    /**
     * Starts the SDK for the app key. The properties are the SDK's settings (server URL, polling
     * and refresh intervals, log level, ...), read with the controller's helpers.
     */
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        // A second setup while active is ignored with a warning, so the first app key and
        // properties stay in force; synchronized keeps two callers from both passing this check.
        if (active) {
            Log.warn(logTag, appKey);
            return;
        }
        ApptimizeOptions opts = options != null ? options : new ApptimizeOptions();
        // Works on a copy, so later changes to the caller's Properties do not reach the SDK; a
        // null argument becomes an empty set.
        Properties props = new Properties();
        if (properties != null) {
            props.putAll(properties);
        }
        try {
            // A malformed property set or server URL ends setup here with an error log; active
            // stays false, so a later setup may try again.
            ExperimentController.normalizeProperties(props);
        } catch (ConfigException e) {
            Log.error(logTag, e.getMessage(), e);
            return;
        }
        try {
            serverUrl = ExperimentController.getServerUrl(props);
        } catch (ConfigException e) {
            Log.error(logTag, e.getMessage(), e);
            return;
        }
        // Unlike the checks above, a bad polling interval, refresh interval or log level only logs
        // a warning, and setup goes on.
        pollingInterval = readPollingInterval(props);
        refreshInterval = readRefreshInterval(props);
        applyLogLevel(opts, props);

        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        boolean mainProcess = isMainProcess(app);
        Apptimize.appContext = app;
        // Held weakly so an activity passed here is not kept alive if initialize runs late;
        // initialize clears it once the tracker has used it.
        Apptimize.setupContext = new java.lang.ref.WeakReference<Context>(context);
        Apptimize.appKey = appKey;
        Apptimize.options = opts;
        Apptimize.properties = props;

        // context of this run: diagnostics session, system services and this process's role
        config = new ExecutionContext(new Session(), new SystemServices(), new Settings(mainProcess, mainProcess));
        StorageManager.getInstance().attach(app);
        DeviceIdentifier.load(ContextInfo.from(app));

        // gates: staged rollout, the cache's enable lists, developer mode
        Boolean rolloutOverride = ExperimentController.getOptionalBoolean(props);
        // Both arguments come from one optional boolean: null gives (false, false), TRUE gives
        // (true, true), FALSE gives (true, false).
        RolloutManager.initialize(app, appKey, new RolloutPolicy(rolloutOverride != null, rolloutOverride != null && rolloutOverride));
        configCache = new ConfigCache(app, config, !mainProcess, EventReporter.debugMode);
        initGate = new InitGate(app, config, appKey, null, new PairingVerifier(serverUrl), opts, props);

        // the SDK thread and the core
        TaskDispatcher.start();
        // Core and active are set only after TaskDispatcher.start, so nothing sees an active SDK
        // before its thread is started.
        core = new ApptimizeCore(app, configCache);
        active = true;

        // When the cache does not enable the device, only that state is logged, and the start
        // waits for onEnabled.
        if (configCache.isEnabled()) {
            new EnableRequestTask().run();
        } else {
            Log.info(logTag, String.valueOf(configCache.isEnabled()));
        }
    }

    /** Turns offline mode on or off: while offline the dashboard connection stays closed. */
    public static void setOfflineMode(boolean offline) {
        new OfflineModeTask(offline).run();
    }

    /** Sets the customer user id (on the SDK thread; from any thread). */
    public static void setCustomerUserId(String customerUserId) {
        new UserIdRequest(customerUserId).run();
    }

    /** The customer user id, read on the SDK thread; null before setup or after the kill switch. */
    public static String getCustomerUserId() {
        return new GetUserIdRequest().fetch();
    }

    /** The infos of the tests the user is enrolled in, by test name, read on the SDK thread. */
    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        return new TestInfoProvider(options).fetchTestInfo();
    }

    /** Tracks a variant by its id (on the SDK thread). */
    public static void trackVariant(Long variantId) {
        new TrackVariantRequestTask(variantId).run();
    }

    /** Writes the queued events to the store now, ahead of the periodic flush (on the SDK thread). */
    public static void flushEvents() {
        new FlushEventsRequestTask().run();
    }

    private static Long readPollingInterval(Properties props) {
        try {
            return ExperimentController.getPollingInterval(props);
        } catch (ConfigException e) {
            Log.warn(logTag, e.getMessage());
            return null;
        }
    }

    private static Long readRefreshInterval(Properties props) {
        try {
            return ExperimentController.getRefreshInterval(props);
        } catch (ConfigException e) {
            Log.warn(logTag, e.getMessage());
            return null;
        }
    }

    private static void applyLogLevel(ApptimizeOptions opts, Properties props) {
        ApptimizeOptions.LogLevel level = opts.getLogLevel();
        // Options take priority, so the property is read only when the options give no level.
        // valueOf matches exact constant names, so an unknown or differently cased name throws; it
        // is only warned about, and the level stays unchanged.
        if (level == null) {
            try {
                String name = ExperimentController.getLogLevel(props);
                if (name != null) {
                    level = ApptimizeOptions.LogLevel.valueOf(name);
                }
            } catch (ConfigException e) {
                Log.warn(logTag, e.getMessage());
            } catch (IllegalArgumentException e) {
                Log.warn(logTag, e.getMessage());
            }
        }
        if (level != null) {
            Log.setLevel(level);
        }
    }

    /** True when this is the app's main process (or the process cannot be told). */
    private static boolean isMainProcess(Context context) {
        // A missing ActivityManager or process list, or no entry for this pid, falls through to
        // true. When an entry is found, the process is main only if its name equals the package
        // name, so a process named with a ":sync" suffix is not.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager != null ? manager.getRunningAppProcesses() : null;
        if (processes != null) {
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return context.getPackageName().equals(process.processName);
                }
            }
        }
        return true;
    }

    /**
     * Starts the SDK's parts; runs on the SDK thread once the core is marked initialized (at setup,
     * or later through {@link #onEnabled()}).
     */
    static void initialize() {
        // Reads what setup stored in the static fields, so setup must have run first.
        Context app = appContext;
        // The stored identifier becomes the user id given to the manager and the reporter.
        String userId = EnvironmentUtils.loadStoredIdentifier(app);

        // this process's endpoint for the state shared with the app's other processes (before the bridges send)
        SyncManager diagnostics = SyncManager.current.get();
        new ConnectionVerifier(app, diagnostics != null ? diagnostics : new SyncManager());
        // the hang watchdog of the main thread and the SDK thread
        SyncManager.current.get().start(WATCHDOG_INTERVAL_MS);

        // stores
        DataStore clientStore = new DataStore(app, DataStore.key + ".client");
        DataStore defaultsStore = new DataStore(app, DataStore.key + ".defaults");
        DataStore eventsStore = new DataStore(app, DataStore.key + ".events");
        DataStore groupsStore = new DataStore(app, DataStore.key + ".groups");
        // A single daemon thread for event-queue flushes.
        ScheduledExecutorService flushes = Executors.newSingleThreadScheduledExecutor(daemon("apptimize-flush"));
        EventQueue eventQueue = EventQueue.create(eventsStore, config, flushes);
        StateHolder stateHolder = new StateHolder(clientStore, config, false);
        Scheduler scheduler = new Scheduler();
        PersistentStringSetCache groupStore = new PersistentStringSetCache(groupsStore, config, groupsStore, scheduler, ThreadPools.executor);
        ImageCacheManager images = new ImageCacheManager(app, scheduler, ThreadPools.executor, new Options(), config);
        // Upload delay: the polling interval when one was read, else 3000 ms.
        Uploader uploader = new Uploader(serverUrl, pollingInterval != null ? pollingInterval : DEFAULT_UPLOAD_DELAY_MS);

        // the experiment manager, which creates the engine
        ExperimentManager manager = new ExperimentManager(stateHolder, eventQueue, new ScopeStore(HISTORY_CAPACITY),
                new MetricsStore(METRICS_THRESHOLD), new AttributeStore(), new FeatureFlagStore(), groupStore,
                new EnrollmentStore(), null, null, null, null, new PropertiesLookup(properties),
                appKey, appKey, userId, new HashMap<String, Object>(), new HashMap<String, Object>(),
                clientStore, defaultsStore, images, uploader, app, config, new TimeProvider(),
                EventReporter.debugMode, false);

        // config download and the dashboard connection (opened only in developer mode)
        List<String> urls = new ArrayList<String>();
        // With no server URL the list stays empty, and the refresh at the end is skipped too.
        if (serverUrl != null) {
            urls.add(serverUrl);
        }
        NetworkRequest network = new NetworkRequest(urls, manager, configCache, config);
        // Resolved before the reporter is built, but applied only after all trackers exist,
        // through setEnabled below.
        boolean developerMode = initGate.resolveDeveloperMode();
        final EventReporter reporter = new EventReporter(appKey, userId, UUID.randomUUID().toString(), serverUrl,
                Connection.DEFAULT, manager, network, config, false);

        // the public controller
        ExperimentController controller = new ExperimentController(manager, reporter, config, app, appKey,
                clientStore, defaultsStore, options, properties, configCache.isEnabled());
        // The controller is initialized before the core gets the event queue; summaries the core
        // records are queued on the reporter.
        controller.initialize();
        core.attach(eventQueue, eventsStore, new ApptimizeCore.Recorder() {
            @Override
            public void record(org.json.JSONObject summary) {
                reporter.enqueue(summary);
            }
        });

        // lifecycle tracking through the Application callbacks
        AtomicReference<Object> tracker = new AtomicReference<Object>();
        // Prefers the context given to setup, an activity if the app passed one, so the tracker
        // can replay it; otherwise the application context.
        Context caller = setupContext != null ? setupContext.get() : null;
        new TrackerCreateTask(app, caller != null ? caller : app, tracker).run();
        setupContext = null;
        lifecycleTracker = tracker.get();
        // app foreground/background state for the experiment manager
        manager.registerLifecycleCallbacks(new ActivityStateTracker((LifecycleTracker) tracker.get(), config, configCache));
        imageCacheManager = images;
        // method hooking must start before the activity tracker checks for it
        HookRegistry.start(app, config, false, null, null);
        activityTracker = new ActivityTracker(app.getClassLoader(), (LifecycleTracker) tracker.get(), reporter, config,
                manager, scheduler, images, RolloutManager.isRestricted());
        controlHandler = new ControlHandler(Looper.getMainLooper(), new ControlHandler.Controller(reporter, config));
        // the live channel opens only in developer mode (offline mode, the opt-out, cannot open it)
        reporter.setEnabled(developerMode);

        // Published last, after every part is wired, so code that polls instance, as the example
        // app does, finds a started controller.
        instance = controller;
        configCache.sendPendingEvents(config);

        if (serverUrl != null) {
            if (refreshInterval != null) {
                // Fixed delay with no initial wait: with a refresh interval of 60000 ms the first
                // refresh runs at once, and each later one 60 s after the previous one finishes.
                refresher = Executors.newSingleThreadScheduledExecutor(daemon("apptimize-refresh"));
                refresher.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        network.refresh();
                    }
                }, 0L, refreshInterval, TimeUnit.MILLISECONDS);
            } else {
                // Without an interval the configuration is fetched once.
                network.refresh();
            }
        }
    }

    /**
     * Daemon threads named after their job, so the flush and refresh executors never keep the JVM
     * from exiting.
     */
    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /** Kill switch: stops the SDK in this process for the rest of the run. */
    static synchronized void disable() {
        // Synchronized with setup, so the two never interleave.
        active = false;
        if (core != null) {
            core.disable();
        }
        if (refresher != null) {
            // shutdownNow cancels scheduled refreshes and interrupts one in progress; the field is
            // cleared so a second disable skips it.
            refresher.shutdownNow();
            refresher = null;
        }
        ExperimentController controller = instance;
        // Null when the SDK never got through initialize; then only the core and the refresher are
        // stopped.
        if (controller != null) {
            controller.getEngine().shutdown();
            if (controller.getEventTracker() != null) {
                controller.getEventTracker().shutdown();
            }
        }
        Log.info(logTag, String.valueOf(active));
    }

    static void log(String message) {
        Log.info(logTag, message);
    }

    /** The server enabled this device: start the SDK if setup deferred it. */
    static void onEnabled() {
        // Posted through TaskDispatcher, whereas setup calls the task's run method directly.
        TaskDispatcher.post(new EnableRequestTask());
    }
}
