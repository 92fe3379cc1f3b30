package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Controller object for managing the internals of Experiments related to the provided API key.
 */
public class ExperimentController {
    private static final String[] strings;
    private static final String TAG;

    public static String defaultKey;

    static final Set<String> validPropertyKeys;

    static final Map<String, String> environmentNames;

    static final Map<String, String> serverUrls;

    static final Map<String, String> logLevelNames;

    private final ExperimentManager engine;
    private final EventReporter eventTracker;

    private final ExecutionContext sdkContext;

    private final Context appContext;
    private final String apiKey;
    private final ConfigProvider primaryStore;
    private final ConfigProvider secondaryStore;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final boolean enabled;

    /**
     * Create a new controller for the provided experiment engine.
     */
    public ExperimentController(ExperimentManager engine, EventReporter eventTracker, ExecutionContext sdkContext, Context appContext, String apiKey, ConfigProvider primaryStore, ConfigProvider secondaryStore, ApptimizeOptions options, Properties cachedProperties, boolean enabled) {
        this.engine = engine;
        this.eventTracker = eventTracker;
        this.sdkContext = sdkContext;

        this.appContext = appContext;
        this.apiKey = apiKey;
        this.primaryStore = primaryStore;
        this.secondaryStore = secondaryStore;
        this.options = options;
        this.properties = cachedProperties;
        this.enabled = enabled;
    }

    /**
     * Invoke the Variant Method associated with the provided test variable value
     * @param test Reference to an object containing all required Variant Methods
     * @param testVariable TestDefinition cast from the given variable
     * @param variableName Variable name as passed in from the running context
     * @param engine Reference to the ExperimentManager to notify
     * @return any RuntimeException thrown while running the test case, otherwise null
     */
    public static RuntimeException invokeTestMethod(ApptimizeTest test, TestDefinition testVariable, String variableName, ExperimentManager engine) {
        String methodName = strings[49];
        try {
            if (testVariable != null)
                methodName = testVariable.getMethodName();

            Method testMethod;
            try {
                testMethod = test.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                // Retry with an alternative method name
                String secondMethodName = null;
                String methodNameShown = methodName;
                if (methodName.contains(strings[43])) {
                    secondMethodName = methodName.replace(strings[59], strings[65]);
                } else if (methodName.contains(strings[60])) {
                    secondMethodName = methodName.replace(strings[66], strings[51]);
                    methodNameShown = secondMethodName;
                }
                if (secondMethodName != null) {
                    try {
                        testMethod = test.getClass().getMethod(secondMethodName);
                        methodName = secondMethodName;
                    } catch (NoSuchMethodException f) {
                        testMethod = null;
                    }
                } else {
                    testMethod = null;
                }
                if (testMethod == null) {
                    Log.warn(TAG, strings[54] + methodNameShown + strings[64] + variableName + strings[50]);
                    methodName = strings[69];
                    test.baseline();
                    return null;
                }
            }

            if (testVariable != null) {
                Log.verbose(TAG, strings[47] + variableName + strings[44] + methodName + strings[68]);
            }

            // Ensure that the test is not calling a method that throws a checked exception
            Class[] exceptions = testMethod.getExceptionTypes();
            for (Class exception : exceptions) {
                if (!RuntimeException.class.isAssignableFrom(exception)) {
                    Log.warn(TAG, strings[55] + methodName + strings[45] + variableName + strings[39]);
                    methodName = strings[41];
                    test.baseline();
                    return null;
                }
            }

            if (testVariable != null && engine != null) {
                engine.activateTest(ModelEntry.qualify(strings[61],
                        null, variableName));
            }

            try {
                testMethod.invoke(test);
            } catch (IllegalAccessException e) {
                Log.i(TAG, strings[62] + methodName + strings[56] + variableName + strings[46], e);
                methodName = strings[58];
                test.baseline();
                return null;
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    Log.i(TAG, strings[52] + methodName + strings[48] + variableName + strings[42], e);
                    return (RuntimeException) e.getCause();
                } else {
                    Log.i(TAG, strings[40] + methodName + strings[53] + variableName + strings[67], e);
                    return null;
                }
            }

            return null; // successful test run
        } catch (RuntimeException e) {
            Log.i(TAG, strings[57] + methodName + strings[38] + variableName + strings[63], e);
            return e;
        }
    }

    /**
     * Run the variant method for the named test variable inside the given test.
     * @param variableName name of the test variable
     * @param test the test whose variant method is run
     * @return any RuntimeException thrown while running the test case, otherwise null
     */
    public RuntimeException runTest(String variableName, ApptimizeTest test) {
        TestDefinition testVariable = null;
        try {
            String fullVariableName = ModelEntry.qualify(strings[33], null, variableName);
            VariableValue variable = engine.getVariable(fullVariableName);
            if (variable == null) {
                Log.d(TAG, strings[36] + variableName + strings[37]);
            } else if (variable instanceof TestDefinition) {
                testVariable = (TestDefinition) variable;
            } else {
                Log.verbose(TAG, strings[35] + variableName + strings[32]);
            }
        } catch (Exception e) {
            Log.verbose(TAG, strings[34], e);
            try {
                test.baseline();
            } catch (RuntimeException e2) {
                return e2;
            }
            return null;
        }

        return invokeTestMethod(test, testVariable, variableName, engine);
    }

    /**
     * Get the engine managed by this instance.
     * @return the engine instance
     */
    public ExperimentManager getEngine() {
        return engine;
    }

    public EventReporter getEventTracker() {
        return eventTracker;
    }

    public Settings getSettings() {
        return sdkContext.getSettings();
    }

    public void setUserId(String userId) {
        resetUser(userId);
    }

    /**
     * Record a custom numeric metric.
     * @param eventName the name of the event
     * @param eventMetric a numeric value for the event, such as the price of a purchase
     */
    public void recordMetric(String eventName, double eventMetric) {
        engine.addValue(eventName, eventMetric);
    }

    /**
     * Record a custom numeric count event.
     * @param eventName the name of the event
     * @param eventCount a numeric value for the event
     */
    public void recordCount(String eventName, double eventCount) {
        engine.recordValue(eventName, eventCount);
    }

    /**
     * Record a custom event.
     * @param eventName the name of the event
     * @param eventType the type of event that occurred
     * @param eventAttributes a map of key value attributes that describes the event; it is copied before use
     */
    public void recordEvent(String eventName, EventData eventType, Map<String, Object> eventAttributes) {
        HashMap<String, Object> attrs = eventAttributes == null ? new HashMap<String, Object>() : new HashMap<String, Object>(eventAttributes);
        engine.recordTypedEvent(eventName, eventType, attrs);
    }

    /**
     * Get the value of an ApptimizeVar using the experiment value or the default value.
     * Note that the type of ApptimizeVar must match this variable to ensure type safety.
     * @param var variable to get the current value for
     * @return the currently active value
     */
    public <T> T getVariableValue(ApptimizeVar<T> var) {
        T defaultValue = (T) VariableAccessor.getDefaultValue(var);
        String name = VariableAccessor.getName(var);
        VariableValue value = engine.getVariable(name);
        if (value == null) {
            Log.d(TAG, strings[22] + ModelEntry.display(name) + strings[24]);
            return defaultValue;
        } else if (!value.getType().equals(VariableAccessor.getType(var))) {
            // Type does not match; fall back to the default value
            Log.warn(TAG, strings[19] + ModelEntry.display(name) + strings[18] + value.getType() + strings[16]);
            sdkContext.getSession().reportError(ErrorCode.VARIABLE_MISMATCH);
            return defaultValue;
        }

        final String nestedType = VariableAccessor.getNestedType(var);
        if (nestedType != null) {
            if (!(value instanceof StringVariable)) {
                Log.warn(TAG, strings[15] + ModelEntry.display(name) + strings[21]);
                sdkContext.getSession().reportError(ErrorCode.VARIABLE_MISMATCH);
                return defaultValue;
            }

            final String valueNestedType = ((StringVariable)value).getStringValue();
            if (!nestedType.equals(valueNestedType)) {
                Log.warn(TAG, strings[23] + ModelEntry.display(name) + strings[14] + valueNestedType + strings[20]);
                sdkContext.getSession().reportError(ErrorCode.VARIABLE_MISMATCH);
                return defaultValue;
            }
        }

        engine.activateTest(name);

        T result;
        if (!value.usesDefault()) {
            result = (T) value.getValue();
        } else {
            result = defaultValue;
        }
        Log.verbose(TAG, strings[13] + ModelEntry.display(name) + strings[17] + result + "");
        return result;
    }

    /**
     * Records event attributes.
     */
    public void recordEvents(final Map<String, Object> eventAttributes){
        engine.setAttributes(eventAttributes);
        EventReporter reporter = getEventTracker();

        if (reporter != null) {
            reporter.sendKeyList();
        }

    }

    /**
     * Records a property of the given event.
     *
     * @param timedEvent The <code>EventKey</code> of the event.
     * @param propertyName The name of the property.
     * @param propertyValue The value of the property.
     */
    public void recordEventProperty(final EventKey timedEvent,final String propertyName, final Object propertyValue) {
        engine.setAttribute(timedEvent, propertyName, propertyValue);
        EventReporter reporter = getEventTracker();

        if (reporter != null) {
            reporter.sendKeyList();
        }

    }

    /**
     * Records multiple properties of the given event.
     *
     * @param timedEvent The <code>EventKey</code> of the event.
     * @param properties Properties to associate with the event.
     */
    public void recordEventProperties(final EventKey timedEvent,final Map<String, Object> properties) {
        engine.setScopedAttributes(timedEvent,properties);
        EventReporter reporter = getEventTracker();

        if (reporter != null) {
            reporter.sendKeyList();
        }

    }


    /**
     * Records the object associated with the given event.
     *
     * @param timedEvent The <code>EventKey</code> of the event.
     */
    public void recordEventObject(final EventKey timedEvent) {
        engine.clearScope(timedEvent);
        EventReporter reporter = getEventTracker();

        if (reporter != null) {
            reporter.sendKeyList();
        }

    }

    /**
     * Gets the properties associated with the given event.
     *
     * @param timedEvent The <code>EventKey</code> of the event.
     * @return A map of properties.
     */
    public Map<String, Object> getEventProperties(final EventKey timedEvent) {
      return engine.getScopeAttributes(timedEvent);
    }

    /**
     * Gets the Apptimize tests with their test info.
     *
     * @return A map of test names as keys and ApptimizeTestInfo as values
     */
    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return engine.getTestInfos();
    }

    /**
     * Gets details of test enrollments.
     * @return A map of experiment id mapping to an enrollment detail.
     */
    public Map<Long, Map<String, Object>> getTestEnrollments() {
        return engine.getTestDetails();
    }

    /**
     * Allows you to reset a user based on their identifier.
     */
    public void resetUser(String userId) {
        MessageLog.record(strings[4] + (userId == null ? strings[5] : userId));
        EnvironmentUtils.storeIdentifier(appContext, userId);
        engine.setUserId(userId);
    }

    /**
     * Retrieve the identifier for the current user.
     *
     * @return The current user identifier.
     */
    public String getUserId() {
        return engine.getUserId();
    }

    public String getAppKey() {
        return engine.getAppKey();
    }

    /**
     * Set a listener for experiment runs.
    */
    public void setExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        engine.setRunListener(listener);
    }

    /**
     * Set a listener for test runs.
     */
    public void setTestRunListener(Apptimize.OnTestRunListener listener) {
        engine.setTestRunListener(listener);
    }

    /**
     * Set a listener for test enrollment changes.
     */
    public void setTestEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        engine.setEnrollmentListener(listener);
    }

    /**
     * Adds a listener that is notified when an experiment processing pass completes.
     *
     * @param listener an implementation of the {@link com.apptimize.Apptimize.OnExperimentsProcessedListener} interface
     */
    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        engine.addProcessedListener(listener);
    }

    /**
     * Remove an experiments processed listener.
     * @param  listener an implementation of the {@link com.apptimize.Apptimize.OnExperimentsProcessedListener} interface
     */
    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        engine.removeProcessedListener(listener);
    }

    public static void normalizeProperties(Properties properties) throws ConfigException {
        for (Enumeration<?> propertyKeyList = properties.propertyNames(); propertyKeyList.hasMoreElements();) {
            String key = (String) propertyKeyList.nextElement();
            String value = properties.getProperty(key);
            if (value != null && validPropertyKeys.contains(key)) {
                properties.setProperty(key, value.trim());
            } else {
                throw new ConfigException(strings[72] + key);
            }
        }
    }

    public static String getEnvironment(Properties properties) throws ConfigException {
        if (properties.containsKey(strings[11])) {
            return properties.getProperty(strings[10]);
        }
        return lookupProperty(properties, strings[9], environmentNames);
    }

    public static String getServerUrl(Properties properties) throws ConfigException {
        if (properties.containsKey(strings[6])) {
            return properties.getProperty(strings[7]);
        }
        return lookupProperty(properties, strings[8], serverUrls);
    }

    public static String getLogLevel(Properties properties) throws ConfigException {
        if (properties.containsKey(strings[2])) {
            return properties.getProperty(strings[0]);
        }
        return lookupProperty(properties, strings[1], logLevelNames);
    }

    private static String lookupProperty(Properties properties, String key, Map<String, String> map) throws ConfigException {
        if (properties.containsKey(key)) {
            String value = properties.getProperty(key);
            if (map.containsKey(value)) {
                return map.get(value);
            }
            throw new ConfigException(strings[71] + key + strings[70] + value);
        }
        return null;
    }

    public static Long getPollingInterval(Properties properties) throws ConfigException {
        if (getServerUrl(properties) == null) {
            return null;
        }
        String pollingString = properties.getProperty(strings[31]);
        if (pollingString != null) {
            try {
                Long value = Long.parseLong(pollingString);
                if (value == null) {
                    return null;
                }
                if (value.longValue() < 3000) {
                    value = 3000L;
                    Log.notice(TAG, strings[29]);
                }
                return value;
            } catch (NumberFormatException e) {
                throw new ConfigException(strings[30]);
            }
        }
        return null;
    }

    public static Long getRefreshInterval(Properties properties) throws ConfigException {
        if (getServerUrl(properties) == null) {
            return null;
        }
        String refreshString = properties.getProperty(strings[26]);
        if (refreshString != null) {
            try {
                Long value = Long.parseLong(refreshString);
                if (value == null) {
                    return null;
                }
                if (value.longValue() < 3000) {
                    value = 3000L;
                    Log.notice(TAG, strings[27]);
                }
                return value;
            } catch (NumberFormatException e) {
                throw new ConfigException(strings[28]);
            }
        }
        return null;
    }

    public static Boolean getOptionalBoolean(Properties properties) {
        String overrideString = properties.getProperty(strings[3]);
        if (overrideString != null) {
            return Boolean.valueOf(overrideString);
        }
        return null;
    }

    public static String getUserAgent(Properties properties) {
        return properties.getProperty(strings[73]);
    }

    public static boolean isStrictMode(Properties properties) {
        String strictString = properties.getProperty(strings[12]);
        if (strictString != null) {
            return Boolean.valueOf(strictString);
        }
        return false;
    }

    public static boolean isLoggingEnabled(Properties properties) {
        String loggingString = properties.getProperty(strings[25]);
        if (loggingString != null) {
            return Boolean.valueOf(loggingString);
        }
        return false;
    }

    public void initialize() {
        initializeComponents(primaryStore, secondaryStore, appContext, sdkContext);
    }

    public static void initializeComponents(ConfigProvider primaryStore, ConfigProvider secondaryStore, Context context, ExecutionContext sdkContext) {
        initializeStores(primaryStore, secondaryStore);

        StorageManager.getInstance().attach(context);
        ConfigCache.cleanupOldCaches(context, sdkContext);
        DeviceIdentifier.load(ContextInfo.from(context));
    }

    /**
     * Opens both stores once so later accesses can use their cache.
     */
    public static void initializeStores(ConfigProvider primaryStore, ConfigProvider secondaryStore) {
        // temporarily allow disk writes on this thread under strict mode
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            primaryStore.getConfig().open();
            secondaryStore.getConfig().open();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getApiKey() {
        return apiKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public RuntimeException invokeTestByName(ApptimizeTest test, String variantName, String qualifiedName) {
        TestDefinition testVariable = new TestDefinition(variantName, qualifiedName, false, null, null);
        return invokeTestMethod(test, testVariable, variantName, engine);
    }

    /**
     * First decoding step for a stored string constant.
     */
    private static char[] toKeyedChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x54;
        }
        return chars;
    }

    /**
     * Second decoding step for a stored string constant.
     */
    private static String decode(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        String[] str = new String[74];
        str[0] = decode(toKeyedChars(""));
        str[1] = decode(toKeyedChars(""));
        str[2] = decode(toKeyedChars(""));
        str[3] = decode(toKeyedChars(""));
        str[4] = decode(toKeyedChars(""));
        str[5] = decode(toKeyedChars(""));
        str[6] = decode(toKeyedChars(""));
        str[7] = decode(toKeyedChars(""));
        str[8] = decode(toKeyedChars(""));
        str[9] = decode(toKeyedChars(""));
        str[10] = decode(toKeyedChars(""));
        str[11] = decode(toKeyedChars(""));
        str[12] = decode(toKeyedChars(""));
        str[13] = decode(toKeyedChars(""));
        str[14] = decode(toKeyedChars(""));
        str[15] = decode(toKeyedChars(""));
        str[16] = decode(toKeyedChars(""));
        str[17] = decode(toKeyedChars(""));
        str[18] = decode(toKeyedChars(""));
        str[19] = decode(toKeyedChars(""));
        str[20] = decode(toKeyedChars(""));
        str[21] = decode(toKeyedChars(""));
        str[22] = decode(toKeyedChars(""));
        str[23] = decode(toKeyedChars(""));
        str[24] = decode(toKeyedChars(""));
        str[25] = decode(toKeyedChars(""));
        str[26] = decode(toKeyedChars(""));
        str[27] = decode(toKeyedChars(""));
        str[28] = decode(toKeyedChars(""));
        str[29] = decode(toKeyedChars(""));
        str[30] = decode(toKeyedChars(""));
        str[31] = decode(toKeyedChars(""));
        str[32] = decode(toKeyedChars(""));
        str[33] = decode(toKeyedChars(""));
        str[34] = decode(toKeyedChars(""));
        str[35] = decode(toKeyedChars(""));
        str[36] = decode(toKeyedChars(""));
        str[37] = decode(toKeyedChars(""));
        str[38] = decode(toKeyedChars(""));
        str[39] = decode(toKeyedChars(""));
        str[40] = decode(toKeyedChars(""));
        str[41] = decode(toKeyedChars(""));
        str[42] = decode(toKeyedChars(""));
        str[43] = decode(toKeyedChars(""));
        str[44] = decode(toKeyedChars(""));
        str[45] = decode(toKeyedChars(""));
        str[46] = decode(toKeyedChars(""));
        str[47] = decode(toKeyedChars(""));
        str[48] = decode(toKeyedChars(""));
        str[49] = decode(toKeyedChars(""));
        str[50] = decode(toKeyedChars(""));
        str[51] = decode(toKeyedChars(""));
        str[52] = decode(toKeyedChars(""));
        str[53] = decode(toKeyedChars(""));
        str[54] = decode(toKeyedChars(""));
        str[55] = decode(toKeyedChars(""));
        str[56] = decode(toKeyedChars(""));
        str[57] = decode(toKeyedChars(""));
        str[58] = decode(toKeyedChars(""));
        str[59] = decode(toKeyedChars(""));
        str[60] = decode(toKeyedChars(""));
        str[61] = decode(toKeyedChars(""));
        str[62] = decode(toKeyedChars(""));
        str[63] = decode(toKeyedChars(""));
        str[64] = decode(toKeyedChars(""));
        str[65] = decode(toKeyedChars(""));
        str[66] = decode(toKeyedChars(""));
        str[67] = decode(toKeyedChars(""));
        str[68] = decode(toKeyedChars(""));
        str[69] = decode(toKeyedChars(""));
        str[70] = decode(toKeyedChars(""));
        str[71] = decode(toKeyedChars(""));
        str[72] = decode(toKeyedChars(""));
        str[73] = decode(toKeyedChars(""));
        strings = str;

        TAG = ExperimentController.class.getSimpleName();
        defaultKey = decode(toKeyedChars(""));

        Set<String> keys = new HashSet<String>();
        keys.add(decode(toKeyedChars("")));
        keys.add(decode(toKeyedChars("")));
        keys.add(decode(toKeyedChars("")));
        keys.add(decode(toKeyedChars("")));
        keys.add(decode(toKeyedChars("")));
        keys.add(decode(toKeyedChars("")));
        keys.add(decode(toKeyedChars("")));
        keys.add(decode(toKeyedChars("")));
        keys.add(decode(toKeyedChars("")));
        validPropertyKeys = Collections.unmodifiableSet(keys);

        Map<String, String> environments = new HashMap<String, String>();
        environments.put(decode(toKeyedChars("")), decode(toKeyedChars("")));
        environments.put(decode(toKeyedChars("")), decode(toKeyedChars("")));
        environmentNames = Collections.unmodifiableMap(environments);

        Map<String, String> urls = new HashMap<String, String>();
        urls.put(decode(toKeyedChars("")), decode(toKeyedChars("")));
        urls.put(decode(toKeyedChars("")), decode(toKeyedChars("")));
        serverUrls = Collections.unmodifiableMap(urls);

        Map<String, String> levels = new HashMap<String, String>();
        levels.put(decode(toKeyedChars("")), decode(toKeyedChars("")));
        levels.put(decode(toKeyedChars("")), decode(toKeyedChars("")));
        logLevelNames = Collections.unmodifiableMap(levels);
    }
}
