/*
 * Robolectric tests of the SDK as an app calls it: setup, code-block tests, variables, events and
 * their upload to a ServerStub, attributes and targeting, user switching, test info, listeners,
 * control messages and SDK-thread tasks. Most tests install a configuration built by model through
 * startWith; in it, test checkout (id 7) has variant 70, "v1". Asynchronous work is made to finish
 * with until, which idles the main looper, and with the TestSdk drain helpers. control sends a
 * Message to the SDK's control handler the way a control command arrives.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import server.ServerStub;

/** The app's calls through the public controller and the SDK-thread tasks, each from setup. */
@RunWith(RobolectricTestRunner.class)
public class AppCallsTest {
    /**
     * The test name shared by the configuration built here and by the runTest calls, so the SDK
     * matches the test the app runs.
     */
    static final String TEST = "checkout";

    /** The app's code-block test: records which of its methods ran. */
    public static class Checkout implements ApptimizeTest {
        final List<String> ran = new ArrayList<String>();

        public void baseline() {
            ran.add("baseline");
        }

        public void variant1() {
            ran.add("variant1");
        }

        public void variant2() throws Exception {
            ran.add("variant2");
        }
    }

    /** A configuration with test 7 whose one variant (70, "v1") takes every user and sets the entries. */
    static ResponseModel model(ModelEntry... entries) {
        // 0 and Payload.BUCKETS sit where theVariantThatRanForTheUserIsReported puts 0–50 and
        // 50–BUCKETS, so this variant spans the whole range.
        Result variant = new Result(7L, TEST, 70L, "v1", 1, "scope", 1000L, "", 0, Payload.BUCKETS, Arrays.asList(entries));
        return model(new Payload(7L, TEST, Collections.<TargetingCondition>emptyList(),
                Collections.<ModelEntry>emptyList(), Arrays.asList(variant), false));
    }

    /** A configuration with the one test. */
    static ResponseModel model(Payload test) {
        return new ResponseModel(4, "config", 1, Collections.<String>emptyList(), Arrays.asList("config"),
                new RuleSet(Collections.<TargetingCondition>emptyList()), new ConditionSet(Collections.<TargetingCondition>emptyList()),
                Collections.<ModelAction>emptyList(), Arrays.asList(test), Collections.<Filter>emptyList(),
                Collections.<ConditionGroup>emptyList());
    }

    static ResponseModel defaultModel() {
        // The TestDefinition names variant1 as the method to run. price carries 9 and label
        // carries x, yet the variables test expects price to read 9 and label to keep its default.
        return model(new TestDefinition("variant1", TEST, false, null, null),
                new VariableValue("price", "", 9, false), new VariableValue("label", "other", "x", false));
    }

    /** Starts the SDK and hands it the configuration where the config fetcher (NetworkRequest) does. */
    static ExperimentController startWith(String serverUrl, ResponseModel model) throws Exception {
        final ExperimentController controller = TestSdk.start(serverUrl);
        controller.getEngine().trackEvent(model, "config", null, null);
        // The configuration is processed away from the caller, so this polls until
        // getCurrentConfig is no longer null.
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return controller.getEngine().getCurrentConfig() != null;
            }
        });
        return controller;
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms. A final idle runs callbacks posted during the last sleep
        // before the condition is asserted.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    static void control(int what, int arg1, Object obj) {
        // arg2 is always 0. The looper is idled so the handler runs, then the SDK thread is
        // drained so any work it queued there also finishes before the caller asserts.
        Message.obtain(Apptimize.controlHandler, what, arg1, 0, obj).sendToTarget();
        ShadowLooper.idleMainLooper();
        TestSdk.drainSdkThread();
    }

    @Test
    public void setupStartsTheSdk() throws Exception {
        ExperimentController controller = TestSdk.start(null);
        assertNotNull(controller);
        assertTrue(Apptimize.active && Apptimize.core.isInitialized());
        Application app = RuntimeEnvironment.getApplication();
        // Setup creates two databases whose names start with DataStore.key.
        assertTrue(app.getDatabasePath(DataStore.key + ".client").exists());
        assertTrue(app.getDatabasePath(DataStore.key + ".defaults").exists());
        final AtomicLong thread = new AtomicLong();
        // The task records the id of the thread it runs on. It is written there and read here, so
        // it is held in an AtomicLong.
        TaskDispatcher.runOnThread(new Counters() {
            @Override
            public void run() {
                thread.set(Thread.currentThread().getId());
            }
        });
        assertEquals(TaskDispatcher.instance.threadId, thread.get());
        assertNotEquals(Thread.currentThread().getId(), thread.get());
    }

    @Test
    public void codeBlockTestRunsTheUsersVariant() throws Exception {
        Checkout test = new Checkout();
        // Before any configuration arrives, runTest returns null and runs only baseline.
        assertNull(TestSdk.start(null).runTest(TEST, test));
        assertEquals(Arrays.asList("baseline"), test.ran);

        // Starts again, this time with the configuration, whose only variant names variant1.
        ExperimentController controller = startWith(null, defaultModel());
        final List<String> heard = new ArrayList<String>();
        controller.setExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String testName, String variantName, boolean firstRun) {
                heard.add(testName + " " + variantName + " " + firstRun);
            }
        });
        test = new Checkout();
        assertNull(controller.runTest(TEST, test));
        // The run listener is called through the main looper, so the looper is idled first;
        // firstRun is true because this is the first run.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("variant1"), test.ran);
        assertEquals(Arrays.asList(TEST + " v1 true"), heard);
        assertTrue(controller.getTestInfos().get(TEST).userHasParticipated());

        // a variant method declaring a checked exception is refused: the baseline runs instead
        test = new Checkout();
        controller.invokeTestByName(test, "variant2", TEST);
        controller.invokeTestByName(test, "variant1", TEST);
        // The order, baseline then variant1, shows the first call fell back and the second ran the
        // named method.
        assertEquals(Arrays.asList("baseline", "variant1"), test.ran);
    }

    @Test
    public void variablesReadTheVariantOrTheDefault() throws Exception {
        ExperimentController controller = startWith(null, defaultModel());
        ApptimizeVar<Integer> price = ApptimizeVar.createInteger("price", 5);
        ApptimizeVar<String> label = ApptimizeVar.createString("label", "plain");
        ApptimizeVar<Integer> unknown = ApptimizeVar.createInteger("unknown", 1);
        // price reads the variant's 9 instead of its default 5. unknown has no entry in the
        // configuration and keeps its default 1.
        assertEquals(Integer.valueOf(9), controller.getVariableValue(price));
        assertEquals("plain", controller.getVariableValue(label)); // type differs
        assertEquals(Integer.valueOf(1), controller.getVariableValue(unknown));

        // set on the SDK thread, then read there
        price.setValue(12);
        TestSdk.drainSdkThread();
        // value() shows 12 only once the SDK thread has run the set.
        assertEquals(Integer.valueOf(12), price.value());
        // resetUser with a name also sets the customer user id that the static getter returns.
        controller.resetUser("reader");
        assertEquals("reader", Apptimize.getCustomerUserId());
    }

    @Test
    public void eventsReachTheStoresAndAreUploaded() throws Exception {
        final ServerStub server = ServerStub.start(0);
        try {
            ExperimentController controller = startWith(server.url(), defaultModel());
            controller.recordEvent("purchase", EventData.CUSTOM, null);
            controller.recordMetric("revenue", 2.5);
            controller.recordCount("items", 3);
            TestSdk.drainEventStream(); // the event stream stamps them on its own executor
            // The pending events are checked by their text for each of the three names.
            String pending = controller.getEngine().eventStore.getPending().toString();
            assertTrue(pending.contains("purchase") && pending.contains("revenue") && pending.contains("items"));
            // Uploading follows its own schedule, so the test only waits until the stub has
            // received at least one upload.
            until(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return !server.uploads().isEmpty();
                }
            });
        } finally {
            // Stopped in finally so a failed assertion does not leave the stub running.
            server.stop();
        }
    }

    @Test
    public void flushEventsWritesTheQueuedEventsToTheStore() throws Exception {
        ExperimentController controller = TestSdk.start(null);
        ApptimizeCore core = Apptimize.core;
        core.queue.stop(); // no periodic flush in between
        // Batch size in the store before the new event.
        int stored = core.store.getEventBatch().size();
        controller.recordEvent("purchase", EventData.CUSTOM, null);
        TestSdk.drainEventStream();
        // After draining, the event sits in the in-memory queue, not yet in the store.
        assertTrue(core.queue.size() > 0);
        Apptimize.flushEvents();
        // flushEvents does its work on the SDK thread, so the drain comes before both sides are
        // checked.
        TestSdk.drainSdkThread();
        assertEquals(0, core.queue.size());
        assertTrue(core.store.getEventBatch().size() > stored);
    }

    @Test
    public void attributesAreStoredAndTargetingEvaluatedAgain() throws Exception {
        final ExperimentController controller = startWith(null, defaultModel());
        // The configuration in use before the attribute change; a different object appearing later
        // shows targeting was evaluated again.
        final Assignments first = controller.getEngine().getCurrentConfig();
        controller.recordEvents(Collections.<String, Object>singletonMap("plan", "gold"));
        // The customer attribute can be read at once, while the new evaluation it triggers is
        // awaited.
        assertEquals("gold", controller.getEventProperties(EventKey.CUSTOMER).get("plan"));
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return controller.getEngine().getCurrentConfig() != first;
            }
        });

        controller.recordEventProperty(EventKey.USER, "age", 30);
        controller.recordEventProperties(EventKey.USER, Collections.<String, Object>singletonMap("city", "x"));
        Map<String, Object> expected = new HashMap<String, Object>();
        expected.put("age", 30);
        expected.put("city", "x");
        assertEquals(expected, controller.getEventProperties(EventKey.USER));
        controller.recordEventObject(EventKey.USER);
        // recordEventObject leaves the collected user properties empty afterwards.
        assertTrue(controller.getEventProperties(EventKey.USER).isEmpty());
    }

    @Test
    public void switchingTheUserUnenrollsAndClearsUserAttributes() throws Exception {
        ExperimentController controller = startWith(null, defaultModel());
        final List<String> heard = new ArrayList<String>();
        controller.setTestEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo testInfo) {
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
                heard.add(testInfo.getTestName() + " " + reason);
            }
        });
        controller.recordEvents(Collections.<String, Object>singletonMap("plan", "gold"));
        // Changing the user id unenrolls the user from checkout, clears the customer attributes
        // and stores the new id.
        controller.resetUser("u2");
        // The unenroll callback arrives through the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(TEST + " " + Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED), heard);
        assertTrue(controller.getEventProperties(EventKey.CUSTOMER).isEmpty());
        assertEquals("u2", controller.getUserId());
        assertEquals("u2", EnvironmentUtils.loadStoredIdentifier(RuntimeEnvironment.getApplication()));

        // The static setter changes the controller's user id and the stored identifier in the same
        // way.
        Apptimize.setCustomerUserId("u3");
        assertEquals("u3", controller.getUserId());
        assertEquals("u3", EnvironmentUtils.loadStoredIdentifier(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void testInfoOfTheEnrolledTest() throws Exception {
        ExperimentController controller = startWith(null, defaultModel());
        // runTest enrolls the user, which fills both the test info and the enrollments keyed by
        // test id 7.
        controller.runTest(TEST, new Checkout());
        ApptimizeTestInfo info = controller.getTestInfos().get(TEST);
        assertEquals("v1", info.getEnrolledVariantName());
        assertEquals(Long.valueOf(7L), info.getTestId());
        assertTrue(controller.getTestEnrollments().containsKey(7L));
        // The static getTestInfo exposes the same test names as the controller.
        assertEquals(controller.getTestInfos().keySet(), Apptimize.getTestInfo().keySet());
    }

    @Test
    public void theVariantThatRanForTheUserIsReported() throws Exception {
        // Two variants split the buckets at 50: v1 (id 70) runs baseline and v2 (id 71) runs
        // variant1.
        Result first = new Result(7L, TEST, 70L, "v1", 1, "scope", 1000L, "", 0, 50,
                Arrays.<ModelEntry>asList(new TestDefinition("baseline", TEST, false, null, null)));
        Result second = new Result(7L, TEST, 71L, "v2", 1, "scope", 1000L, "", 50, Payload.BUCKETS,
                Arrays.<ModelEntry>asList(new TestDefinition("variant1", TEST, false, null, null)));
        Payload test = new Payload(7L, TEST, Collections.<TargetingCondition>emptyList(),
                Collections.<ModelEntry>emptyList(), Arrays.asList(first, second), false);
        String user = "u0";
        // Tries u0, u1, and so on, and ends only at an id that select places in the second variant
        // with this app key.
        for (int i = 1; test.select("test-app-key", user) != second; i++) {
            user = "u" + i;
        }
        final ExperimentController controller = startWith(null, model(test));
        final Assignments before = controller.getEngine().getCurrentConfig();
        // Switching to that user makes the engine build a new configuration, which is detected by
        // identity.
        controller.resetUser(user);
        until(() -> controller.getEngine().getCurrentConfig() != before);
        final List<String> heard = new ArrayList<String>();
        controller.setExperimentRunListener((testName, variantName, firstRun) -> heard.add(testName + " " + variantName));
        Checkout checkout = new Checkout();
        controller.runTest(TEST, checkout);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("variant1"), checkout.ran);
        // variant1 running and the listener reporting v2 together show that the user's own
        // assignment was used, not the first variant.
        assertEquals(Arrays.asList(TEST + " v2"), heard);
        ApptimizeTestInfo info = controller.getTestInfos().get(TEST);
        assertEquals("v2", info.getEnrolledVariantName());
        assertEquals(71L, info.getEnrolledVariantId());
    }

    @Test
    public void listenersAreCalledOnTheMainThreadAndRemovable() throws Exception {
        final ExperimentController controller = TestSdk.start(null);
        final List<String> heard = new ArrayList<String>();
        Apptimize.OnExperimentsProcessedListener processed = new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                // Records whether the call came on the main looper, so "processed true" appears
                // only for calls on the main thread.
                heard.add("processed " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        controller.addExperimentsProcessedListener(processed);
        controller.setTestEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo testInfo) {
                heard.add("enrolled " + testInfo.getTestName());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
            }
        });
        controller.setTestRunListener(new Apptimize.OnTestRunListener() {
            @Override
            public void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun) {
                heard.add("run " + testInfo.getTestName());
            }
        });
        controller.getEngine().addListener(new ExperimentManager.Listener() {
            @Override
            public void stateDidChange() {
                heard.add("state");
            }

            @Override
            public void featureFlagsChanged() {
            }
        });
        // attachSource hands the model straight to the engine, and until waits for all three
        // callbacks.
        controller.getEngine().attachSource(defaultModel());
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return heard.containsAll(Arrays.asList("processed true", "enrolled " + TEST, "state"));
            }
        });
        controller.runTest(TEST, new Checkout());
        ShadowLooper.idleMainLooper();
        assertTrue(heard.contains("run " + TEST));

        // After removal the processed listener must stay silent, while the engine listener still
        // reports the state change caused by the attribute update.
        controller.removeExperimentsProcessedListener(processed);
        heard.clear();
        controller.recordEvents(Collections.<String, Object>singletonMap("plan", "gold"));
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return heard.contains("state");
            }
        });
        assertFalse(heard.contains("processed true"));
    }

    @Test
    public void controlMessagesOfflineModeAndKillSwitch() throws Exception {
        final ServerStub server = ServerStub.start(0);
        try {
            // paired before: developer mode, so setup opens the live channel
            InitGate.persistDeveloperMode(RuntimeEnvironment.getApplication());
            ExperimentController controller = startWith(server.url(), defaultModel());
            EventReporter reporter = controller.getEventTracker();
            // offline mode closes the channel; 3 with arg1 != 0 drops the queue
            Apptimize.setOfflineMode(true);
            TestSdk.drainSdkThread();
            // Queued while the channel is closed.
            reporter.sendMessage(new JSONObject().put("", "first"));
            control(3, 1, null);
            // leaving offline mode opens the channel again
            reporter.sendMessage(new JSONObject().put("", "second"));
            Apptimize.setOfflineMode(false);
            until(sent(server, "second"));
            // Checked only after second has arrived: first was queued before the drop and must
            // never reach the stub.
            assertFalse(sent(server, "first").getAsBoolean());
            // 3 with arg1 == 0 starts the channel
            Apptimize.setOfflineMode(true);
            TestSdk.drainSdkThread();
            reporter.sendMessage(new JSONObject().put("", "third"));
            // Offline mode is still on here, yet the channel starts and delivers third.
            control(3, 0, null);
            until(sent(server, "third"));
            // 4 flushes: it starts the stopped channel again while reporting is on
            Apptimize.setOfflineMode(false);
            TestSdk.drainSdkThread();
            // Stopping the transport directly creates the stopped channel that message 4 has to
            // start again.
            reporter.transport.stop();
            reporter.sendMessage(new JSONObject().put("", "fourth"));
            control(4, 0, null);
            until(sent(server, "fourth"));

            // 1: a server command (the empty action is the first one: flush, which ends a preview)
            final ExperimentManager manager = controller.getEngine();
            // Attaching the model gives the manager a current state, which the command below ends.
            manager.attachSource(defaultModel());
            until(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return manager.getCurrentState() != null;
                }
            });
            control(1, 0, new JSONObject().put("", ""));
            assertNull(controller.getEngine().getCurrentState());

            // 5: the kill switch disables the SDK
            control(5, 0, null);
            // The kill switch marks the control handler's controller disabled, turns
            // Apptimize.active off, disables the core and shuts the engine down.
            assertTrue(Apptimize.controlHandler.controller.disabled);
            assertFalse(Apptimize.active);
            assertFalse(Apptimize.core.isEnabled());
            assertTrue(controller.getEngine().shutdown);
        } finally {
            server.stop();
        }
    }

    /**
     * The condition holds once any message the stub has received contains the text; it is used
     * with until and read once directly for the dropped message.
     */
    static BooleanSupplier sent(final ServerStub server, final String text) {
        return new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return server.messages().toString().contains(text);
            }
        };
    }

    @Test
    public void sdkThreadTasksWorkUnlessTheSdkMayNotRun() throws Exception {
        ExperimentController controller = startWith(null, defaultModel());
        ApptimizeVar<Integer> price = ApptimizeVar.createInteger("price", 5);
        Apptimize.setCustomerUserId("u1");
        assertEquals("u1", Apptimize.getCustomerUserId());
        new SetVariableTask(price, 3).run();
        // The variable is read only after the SDK thread has been drained.
        TestSdk.drainSdkThread();
        assertEquals(3, Apptimize.variables.get(price));
        // tracking only another test leaves this one out of the evaluation
        Apptimize.trackVariant(99L);
        assertNull(controller.getEngine().getVariable(TEST));

        // Once the core is disabled, the calls below have no effect: the user id stays u1, the
        // static getter returns null, and the variable stays at 3.
        Apptimize.core.disable();
        Apptimize.setCustomerUserId("u2");
        assertEquals("u1", controller.getUserId());
        assertNull(Apptimize.getCustomerUserId());
        new SetVariableTask(price, 4).run();
        TestSdk.drainSdkThread();
        assertEquals(3, Apptimize.variables.get(price));
        Apptimize.trackVariant(7L);
        // Even tracking test 7 itself gives no value once the core is disabled.
        assertNull(controller.getEngine().getVariable(TEST));
    }
}
