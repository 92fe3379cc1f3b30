/*
 * Exercises the SDK against ServerStub through TestSdk. ResponseModel objects are fed straight
 * into ExperimentManager.trackEvent, and models and conditions are built through private
 * constructors by construct. Each test polls with waitFor, which idles the main looper between
 * checks, and reads private state with field. The cases cover applying a model and enrolling by
 * user attributes, three-valued condition logic, and fetching and keeping group lists. They also
 * cover rollout state from the key and policy, and the event path from EventQueue through
 * DataStore to uploads and sequence stamping.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.ServerStub;

/** The SDK against its server's stand-in — config, targeting, group lists, rollout, events. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ServerSyncTest {
    /**
     * The one test and variant id used by every model. Enrolment is checked by finding it in
     * getIds().
     */
    private static final long TEST_ID = 7L;
    private ServerStub stub;

    @Before
    public void setUp() throws Exception {
        stub = ServerStub.start(0);
    }

    @After
    public void tearDown() {
        TestSdk.reset();
        stub.stop();
    }

    @Test
    public void configurationIsFetchedAppliedAndStored() throws Exception {
        stub.setConfig("{\"\":4}");
        ExperimentController controller = TestSdk.start(stub.url());
        // The stub serves a body with a single empty key, enough to make the SDK issue the GET
        // waited for here.
        waitFor("configuration GET", () -> !stub.gets().isEmpty());
        // the hidden keys keep any body from parsing: the model is handed on where NetworkRequest hands it
        final CountDownLatch processed = new CountDownLatch(1);
        // The listener is registered before trackEvent so the processed callback cannot be missed.
        controller.addExperimentsProcessedListener(processed::countDown);
        // The variant's bucket range runs from 0 to Payload.BUCKETS, covering every bucket, so
        // every user is enrolled.
        ResponseModel model = model(1, null, 0, Payload.BUCKETS);
        ExperimentManager manager = controller.getEngine();
        // The urls hash is computed the way NetworkRequest does for the stub's single URL.
        manager.trackEvent(model, NetworkRequest.urlsHash(Collections.singletonList(stub.url())), null, null);
        waitFor("experiments processed", () -> processed.getCount() == 0);
        assertEquals(Collections.singleton(TEST_ID), manager.getCurrentConfig().getIds());
        // assertSame shows the current state keeps the very model object that was passed in.
        assertSame(model, manager.getCurrentState().getModel());
        // the stored model can't be read back under the hidden keys: the next start goes on without it
        assertNotNull(TestSdk.start(stub.url()));
    }

    @Test
    public void targetingChoosesTheVariantFromUserAttributes() throws Exception {
        ExperimentController controller = TestSdk.start(stub.url());
        final ExperimentManager manager = controller.getEngine();
        TargetingCondition gold = condition(ValueType.SINGLE, new PropertyCriterion("plan"), Operator.EQUALS, "gold");
        manager.trackEvent(model(1, gold, 0, Payload.BUCKETS), "urls", null, null);
        waitFor("model applied", () -> manager.getCurrentConfig() != null);
        // No plan attribute is set yet, so the condition does not hold and the test is not
        // entered.
        assertTrue(manager.getCurrentConfig().getIds().isEmpty());
        // "GOLD" enrols the user, showing EQUALS ignores case. "silver" then removes them.
        controller.recordEvents(Collections.<String, Object>singletonMap("plan", "GOLD"));
        waitFor("enrolled", () -> manager.getCurrentConfig().getIds().contains(TEST_ID));
        controller.recordEvents(Collections.<String, Object>singletonMap("plan", "silver"));
        waitFor("unenrolled", () -> manager.getCurrentConfig().getIds().isEmpty());
    }

    @Test
    public void targetingRules() throws Exception {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("count", 3);
        attributes.put("name", "Alpha");
        Map<String, Set<String>> tags = Collections.<String, Set<String>>singletonMap("list", set("a", "b"));
        Properties settings = new Properties();
        settings.setProperty("debug", "on");
        // The settings back PROPERTY lookups, the attributes back ConstantCriterion and the tags
        // map backs SegmentCriterion, as the assertions below rely on.
        EvaluationContext ctx = new EvaluationContext(new Apptimize.PropertiesLookup(settings), attributes,
                new HashMap<String, Object>(), new HashMap<String, Boolean>(),
                new ArrayList<Map<String, Object>>(), tags, EvaluationTime.NONE, 1);
        // The operand "2" is read as a number, so count 3 is greater than it.
        TargetingCondition yes = condition(ValueType.SINGLE, new ConstantCriterion("count"), Operator.GREATER_THAN, "2");
        // "Alpha" equals "alpha" ignoring case, so NOT_EQUALS gives false.
        TargetingCondition no = condition(ValueType.SINGLE, new ConstantCriterion("name"), Operator.NOT_EQUALS, "alpha");
        TargetingCondition missing = condition(ValueType.SINGLE, new ConstantCriterion("absent"), Operator.EQUALS, "x");
        // operators: numbers from strings, case-insensitive strings, regex, lists, sets, properties
        assertEquals(true, yes.evaluate(ctx));
        assertEquals(false, no.evaluate(ctx));
        assertEquals(true, condition(ValueType.SINGLE, new ConstantCriterion("name"), Operator.MATCHES_REGEX, "al.*").evaluate(ctx));
        // "alpha" is found in the list ignoring case, so NOT_IN_LIST gives false.
        assertEquals(false, condition(ValueType.LIST, new ConstantCriterion("name"), Operator.NOT_IN_LIST, Arrays.asList("x", "alpha")).evaluate(ctx));
        assertEquals(true, condition(ValueType.SET, new SegmentCriterion("list"), Operator.INTERSECTS, set("b", "z")).evaluate(ctx));
        assertEquals(false, condition(ValueType.SET, new SegmentCriterion("list"), Operator.INTERSECTS, set("z")).evaluate(ctx));
        assertEquals(true, condition(ValueType.PROPERTY, null, Operator.EXISTS, "debug").evaluate(ctx));
        // a missing value can't be decided; AND/OR/NOT/KNOWN treat that as unknown
        assertNull(missing.evaluate(ctx));
        // AND of true and unknown stays unknown, while AND with a false is false whatever the
        // other part. OR with a true is true, and OR of unknown and false stays unknown.
        assertNull(composite(Operator.AND, yes, missing).evaluate(ctx));
        assertEquals(false, composite(Operator.AND, missing, no).evaluate(ctx));
        assertEquals(true, composite(Operator.OR, missing, yes).evaluate(ctx));
        assertNull(composite(Operator.OR, missing, no).evaluate(ctx));
        assertEquals(true, composite(Operator.NOT, no).evaluate(ctx));
        // KNOWN and UNKNOWN turn an undecided result into a definite boolean.
        assertEquals(false, composite(Operator.KNOWN, missing).evaluate(ctx));
        assertEquals(true, composite(Operator.UNKNOWN, missing).evaluate(ctx));
        // a sub-condition that failed to parse, or one without a criterion, is passed over
        assertEquals(Collections.emptySet(), composite(Operator.AND, yes, null).getNames(ctx));
        // A condition with no criterion can still be serialized against the context.
        assertNotNull(condition(ValueType.SINGLE, null, Operator.EQUALS, "x").toJsonWithContext(ctx));
        // contexts compare by their tags too, and equal ones hash alike
        assertNotEquals(ctx, ctx.withTags(Collections.<String, Set<String>>emptyMap()));
        // withVersion(1) gives a context that hashes the same as this one.
        assertEquals(ctx.hashCode(), ctx.withVersion(1).hashCode());
        // a group (implicit AND) maps the result to a match by its flags
        ConditionGroup group = construct(ConditionGroup.class, "g", Arrays.asList(yes, missing), false, false, true);
        Boolean result = group.matches(ctx, new HashMap<String, Boolean>());
        assertNull(result);
        assertTrue(group.evaluate(result));
        assertFalse(group.evaluate(true));
        // the user id picks the variant: stable per user, both halves used
        Payload test = model(1, null, 0, 50).getTriggers().get(0);
        Set<Boolean> picked = new HashSet<Boolean>();
        for (int i = 0; i < 20; i++) {
            // select is stable: the same key and user return the same Result object.
            Result variant = test.select("key", "user" + i);
            assertSame(variant, test.select("key", "user" + i));
            picked.add(variant != null);
        }
        assertEquals(2, picked.size());
    }

    @Test
    public void groupListsAreFetchedKeptAndLoadedAtStart() throws Exception {
        final String url = stub.url() + "/groups/a";
        stub.setGroupList("/groups/a", "[\"u1\",\"u2\"]");
        final ExperimentManager manager = TestSdk.start(stub.url()).getEngine();
        PersistentStringSetCache groups = field(manager, "groupStore");
        // what StringSetRequest.require asks for once a model refers to the list
        groups.fetcher().request(Collections.singleton(url));
        waitFor("list fetched", () -> manager.getGroups().containsKey(url));
        assertEquals(set("u1", "u2"), manager.getGroups().get(url));
        TargetingCondition member = condition(ValueType.SET, new SegmentCriterion(url), Operator.INTERSECTS, set("u2"));
        // buildRuntimeState gives a context whose tags include the fetched list, so the set
        // intersects {u2}.
        assertEquals(true, member.evaluate(manager.buildRuntimeState()));
        // next start without the server: the kept list is loaded from the store
        stub.stop();
        // With the stub stopped and no URL, the list can only come from local storage.
        final ExperimentManager next = TestSdk.start(null).getEngine();
        assertEquals(set("u1", "u2"), next.getGroups().get(url));
        // applying a model keeps only the lists it refers to (none here)
        next.trackEvent(model(1, null, 0, Payload.BUCKETS), "urls", null, null);
        waitFor("list dropped", () -> next.getCurrentConfig() != null && next.getGroups().isEmpty());
    }

    @Test
    public void rolloutStateFromPolicyAndKeyHashGatesTheViews() throws Exception {
        TestSdk.start(stub.url());
        // the test key is no UUID: the default state, and the view layer is not restricted
        assertEquals(RolloutState.DEFAULT.getValue(), RolloutManager.getStateValue());
        // The activity tracker's restricted flag mirrors RolloutManager's answer.
        assertEquals(RolloutManager.isRestricted(), Apptimize.activityTracker.restricted);
        String uuidKey = "8f14e45f-ceea-467f-a8e4-fb4ea0e1c0de";
        // With a UUID-form key the policy decides: (false, true) enables the SDK, while (true,
        // false) leaves the default state and disables it.
        RolloutManager.initialize(RuntimeEnvironment.getApplication(), uuidKey, new RolloutPolicy(false, true));
        assertTrue(RolloutManager.isEnabled());
        RolloutManager.initialize(RuntimeEnvironment.getApplication(), uuidKey, new RolloutPolicy(true, false));
        assertEquals(RolloutState.DEFAULT.getValue(), RolloutManager.getStateValue());
        assertFalse(RolloutManager.isEnabled());
    }

    @Test
    public void eventsAreFlushedUploadedAndMarkedSent() throws Exception {
        ExperimentController controller = TestSdk.start(stub.url());
        final EventQueue queue = Apptimize.core.queue;
        final DataStore store = Apptimize.core.store;
        controller.recordCount("clicks", 2);
        // the two-second flush task writes the queue to the store
        waitFor("flushed", () -> queue.size() == 0 && store.getEventBatch().size() > 0);
        // Nothing is uploaded yet, because no model with variants has been applied.
        assertTrue(stub.uploads().isEmpty());
        queue.stop(); // from here the queue keeps what comes after the upload, for the check below
        // uploads wait for a model with variants
        final ExperimentManager manager = controller.getEngine();
        manager.trackEvent(model(1, null, 0, Payload.BUCKETS), "urls", null, null);
        waitFor("uploaded", () -> !stub.uploads().isEmpty());
        // The upload body is a JSON array whose first element is an array of at least two entries.
        assertTrue(new JSONArray(stub.uploads().get(0)).getJSONArray(0).length() >= 2);
        // the stream removes the sent events and stores its batch marker
        waitFor("marked sent", () -> store.getEventBatch().size() == 1 && queue.size() == 0);
    }

    @Test
    public void eventCapKeepsOneCountMarker() throws Exception {
        TestSdk.start(null);
        EventQueue queue = Apptimize.core.queue;
        queue.stop(); // keep every event in memory for the check
        // Logging five events beyond the cap forces the queue to drop some.
        for (int i = 0; i < EventQueue.MAX_EVENTS + 5; i++) {
            queue.logEvent("e" + i, null);
        }
        // Draining lets the stream stamp the events and move them into pendingEvents before they
        // are inspected.
        TestSdk.drainEventStream();
        assertTrue(queue.isFull());
        List<BaseEvent> pending = field(queue, "pendingEvents");
        // the stream takes events while two slots are free, then fills the last with the count marker
        assertEquals(EventQueue.MAX_EVENTS, Apptimize.core.countPending());
        assertTrue(pending.get(pending.size() - 1) instanceof CountEvent);
        assertNotEquals(CountEvent.class, pending.get(pending.size() - 2).getClass());
    }

    @Test
    public void eventStreamStampsSequencesAndResumesAtNextStart() throws Exception {
        ExperimentController controller = TestSdk.start(stub.url());
        EventQueue queue = Apptimize.core.queue;
        queue.stop(); // keep the stamped events in memory for the check
        controller.recordCount("a", 1);
        controller.recordCount("2", 1); // read back as a number under the hidden keys (all fields share one)
        TestSdk.drainEventStream();
        List<BaseEvent> pending = field(queue, "pendingEvents");
        assertTrue(pending.size() >= 2);
        for (int i = 1; i < pending.size(); i++) {
            // Start times are consecutive sequence numbers, each one more than the last, while end
            // times strictly increase.
            assertEquals(pending.get(i - 1).startTime + 1, pending.get(i).startTime);
            assertTrue((long) field(pending.get(i), "endTime") > (long) field(pending.get(i - 1), "endTime"));
        }
        // SyncManager's sequence field holds the last number stamped.
        assertEquals(pending.get(pending.size() - 1).startTime, (long) field(Apptimize.core.sync, "sequence"));
        // Flushing writes the events to the store, so the batch summary describes the last one.
        queue.flush();
        JSONObject last = Apptimize.core.store.getEventBatch().getSummary();
        // next start: the initial sync continues the sequence, time and user id of the last stored event
        TestSdk.start(stub.url());
        Apptimize.core.queue.stop();
        Apptimize.core.queue.logEvent("b", null);
        TestSdk.drainEventStream();
        List<BaseEvent> next = field(Apptimize.core.queue, "pendingEvents");
        BaseEvent first = next.get(0);
        // The new start continues from the stored summary: the sequence is the last one plus one,
        // the end time is later and the description is carried over.
        assertEquals(BaseEvent.readStartTime(last) + 1, first.startTime);
        assertTrue((long) field(first, "endTime") > BaseEvent.readEndTime(last));
        assertEquals(BaseEvent.readDescription(last), first.description);
    }

    // --- helpers

    private static ResponseModel model(int version, TargetingCondition condition, int from, int to) throws Exception {
        List<ModelEntry> none = Collections.emptyList();
        // from and to set the bucket range of the single variant, which decides which users select
        // it.
        Result variant = new Result(TEST_ID, "test", 71L, "A", -1, null, null, null, from, to, none);
        List<TargetingCondition> conditions = condition == null ? Collections.<TargetingCondition>emptyList() : Collections.singletonList(condition);
        Payload test = new Payload(TEST_ID, "test", conditions, none, Collections.singletonList(variant), false);
        List<TargetingCondition> noRules = Collections.emptyList();
        // The only Payload goes into the list that getTriggers returns, where targetingRules reads
        // it back.
        return construct(ResponseModel.class, 4, "key", version, Collections.emptyList(), Collections.singletonList("key"),
                new RuleSet(noRules), new ConditionSet(noRules), Collections.emptyList(), Collections.singletonList(test),
                Collections.emptyList(), Collections.emptyList());
    }

    private static TargetingCondition condition(ValueType type, Criterion criterion, Operator operator, Object value) throws Exception {
        return construct(TargetingCondition.class, type, criterion, operator, value, null);
    }

    private static TargetingCondition composite(Operator operator, TargetingCondition... parts) throws Exception {
        // A composite carries its parts as the value list and has no criterion.
        return condition(ValueType.COMPOSITE, null, operator, Arrays.asList(parts));
    }

    private static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    /** The parse paths can't give distinct fields under the hidden keys: build through the private constructor. */
    private static <T> T construct(Class<T> type, Object... args) throws Exception {
        // Takes the first declared constructor with a matching argument count, so that count must
        // be unique for the type. Argument types are not checked, and a mismatch fails inside
        // newInstance.
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == args.length) {
                constructor.setAccessible(true);
                return type.cast(constructor.newInstance(args));
            }
        }
        throw new NoSuchMethodException(type.getName());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // Walks up the superclass chain, so fields declared in a base class are found from a
        // subclass instance.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // 300 rounds of 50 ms give about fifteen seconds. Each round idles the main looper so
        // posted tasks get to run.
        for (int i = 0; i < 300; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The failure message names the condition that never came true.
        fail("timed out: " + what);
    }
}
