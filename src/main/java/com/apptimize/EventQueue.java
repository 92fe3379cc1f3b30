package com.apptimize;

import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Provides a thread-safe queue of {@link BaseEvent}s.
 * A scheduled task tries to flush the queue to disk every 2000 ms.
 */
public class EventQueue implements FlushController {

    private ExecutionContext settings;
    private final ConfigProvider store;
    private ScheduledFuture<?> flushFuture;
    private final List<BaseEvent> pendingEvents = new LinkedList<BaseEvent>();

    /** Most events kept before the queue reports itself full. */
    static final int MAX_EVENTS = 1000;

    private String userId;
    private long sessionStart = -1L;
    /** Holds the builders until the event stream's sequencer is attached. */
    private final EventDispatcher dispatcher = new EventDispatcher();
    private SyncTarget sync;
    private EventBatch lastBatch;
    private List<?> lastPending;
    private int version = -1;

    private EventQueue(final ConfigProvider store, final ExecutionContext settings) {
        this.store = store;
        this.settings = settings;
    }

    public static EventQueue create(final ConfigProvider store, final ExecutionContext settings, final ScheduledExecutorService scheduler) {
        EventQueue queue = new EventQueue(store, settings);
        queue.flushFuture = scheduler.scheduleWithFixedDelay(new FlushTask(queue), 2000L, 2000L, TimeUnit.MILLISECONDS);
        return queue;
    }

    /**
     * Stop the periodic flush of the event queue.
     */
    public synchronized void stop() {
        flushFuture.cancel(false);
    }

    /**
     * Add an event to the queue
     *
     * @param event to be added to the queue
     */
    public synchronized void add(BaseEvent event) {
        settings.getSettings().check();
        pendingEvents.add(event);
    }

    /**
     * Get size of queue
     *
     * @return size of elements in queue
     */
    public synchronized int size() {
        settings.getSettings().check();
        return pendingEvents.size();
    }

    /**
     * Attempt to flush any queued up events to the store
     */
    public synchronized void flush() {
        settings.getSettings().check();
        if (pendingEvents.isEmpty()) {
            // nothing to do..
            return;
        }
        // allow disk writes on this thread while the events are written
        StrictMode.ThreadPolicy originalStrictModeThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {

            StoreTransaction transaction = store.getConfig().begin();
            try {
                transaction.addEvents(pendingEvents);
                transaction.commit();
            }
            finally {
                transaction.close();
            }
        }
        finally {
            StrictMode.setThreadPolicy(originalStrictModeThreadPolicy);
        }
        pendingEvents.clear();
    }

    public synchronized void drainTo(StoreTransaction transaction) {
        settings.getSettings().check();
        if (pendingEvents.isEmpty()) {
            // nothing to do..
            return;
        }
        transaction.addEvents(pendingEvents);
    }

    public synchronized void clear() {
        settings.getSettings().check();
        pendingEvents.clear();
    }

    /**
     * Number of events stored or queued that are not yet sent
     */
    private int countAll() {
        return pendingEvents.size() + store.getConfig().getEventBatch().size();
    }

    public synchronized boolean isFull() {
        settings.getSettings().check();
        return countAll() >= MAX_EVENTS;
    }

    /**
     * Hands the event stream its sequencer, which stamps, sequences and caps the events from now on.
     */
    public synchronized void attach(SyncTarget sync) {
        this.sync = sync;
        dispatcher.attach(sync);
        if (userId != null) {
            sync.postUserId(userId);
        }
    }

    /**
     * Stamps the event with its time and hands it to the event stream's sequencer.
     */
    private void enqueue(EventBuilder<?, ?> builder) {
        stamp(builder, System.currentTimeMillis());
        dispatcher.submit(builder);
    }

    private void stamp(EventBuilder<?, ?> builder, long now) {
        builder.setDuration(now);
        builder.setValue(android.os.SystemClock.elapsedRealtime());
        if (builder.getAttributes() == null) {
            builder.setAttributes(new HashMap<String, Object>());
        }
    }

    public synchronized void logEvent(String name, Map<String, Object> properties) {
        settings.getSettings().check();
        StringRequestBuilder<?> builder = StringRequestEvent.create();
        builder.setLabel(name);
        builder.setAttributes(properties);
        enqueue(builder);
    }

    public synchronized void setUserId(String userId) {
        settings.getSettings().check();
        this.userId = userId;
        if (sync != null) {
            sync.postUserId(userId);
        }
    }

    /**
     * Marks the start of a visible session on the timeline
     */
    public synchronized void onStart() {
        settings.getSettings().check();
        if (sessionStart != -1L) {
            return;
        }
        sessionStart = System.currentTimeMillis();
        TimedBuilder<?> marker = TimedEvent.create();
        marker.setTimestamp(sessionStart);
        enqueue(marker);
    }

    /**
     * Marks the end of the visible session, with its span
     */
    public synchronized void onStop() {
        settings.getSettings().check();
        long now = System.currentTimeMillis();
        TimedBuilder<?> marker = TimedEvent.create();
        marker.setTimestamp(now);
        marker.setInterval(Condition.interval(sessionStart, now));
        sessionStart = -1L;
        enqueue(marker);
        flush();
    }

    /**
     * Writes the queue to the store and returns the stored events, oldest first
     */
    public synchronized List<org.json.JSONObject> getPending() {
        settings.getSettings().check();
        flush();
        lastBatch = store.getConfig().getEventBatch();
        List<org.json.JSONObject> events = new ArrayList<org.json.JSONObject>(lastBatch.getEvents());
        lastPending = events;
        return events;
    }

    /**
     * Hands the events that the server accepted, with its reply, to the event stream's sequencer,
     * which removes them from the store and records the reply's clock in a batch marker.
     */
    public synchronized void markSent(List events, HttpURLConnection connection) {
        settings.getSettings().check();
        if (events == null || events != lastPending || lastBatch == null) {
            return;
        }
        lastBatch = null;
        lastPending = null;
        if (sync != null) {
            sync.postBatch(events, connection);
        }
    }

    /**
     * Stops the periodic flush after writing what is queued
     */
    public synchronized void shutdown() {
        flush();
        if (flushFuture != null) {
            stop();
        }
    }

    /**
     * Queues a custom event; its source's key is paired with the event's name.
     */
    public synchronized void addEvent(String name, EventData source, Map<String, Object> properties) {
        settings.getSettings().check();
        Map<String, Object> attributes = new HashMap<String, Object>();
        if (properties != null) {
            attributes.putAll(properties);
        }
        attributes.put(source.getKey(), name);
        StringRequestBuilder<?> builder = StringRequestEvent.create();
        builder.setLabel(name);
        builder.setAttributes(attributes);
        enqueue(builder);
    }

    /**
     * Queues the enrollment of the user in one test variant
     */
    public synchronized void enroll(TestSnapshot snapshot) {
        settings.getSettings().check();
        Set<Long> ids = new HashSet<Long>();
        ids.add(snapshot.getTestId());
        List<Condition> conditions = new ArrayList<Condition>();
        conditions.add(snapshot);
        enqueueVariants(version, ids, conditions);
    }

    /**
     * Queues the full set of enrolled tests under a new configuration version
     */
    public synchronized void reset(int version, Set<Long> ids, List<TestSnapshot> snapshots) {
        settings.getSettings().check();
        this.version = version;
        enqueueVariants(version, ids, new ArrayList<Condition>(snapshots));
    }

    /**
     * Queues the full set of enrolled tests under the current configuration version
     */
    public synchronized void resetTests(Set<Long> ids, List<TestSnapshot> snapshots) {
        settings.getSettings().check();
        enqueueVariants(version, ids, new ArrayList<Condition>(snapshots));
    }

    private void enqueueVariants(int version, Set<Long> ids, List<Condition> conditions) {
        EventRequestBuilder<?> builder = VariantEvent.newBuilder();
        builder.setVersion(version);
        builder.setIds(new HashSet<Long>(ids));
        builder.setConditions(conditions);
        enqueue(builder);
    }

    /**
     * Queues the rules of the views that were shown
     */
    public synchronized void record(List<ObjectComparator> events) {
        settings.getSettings().check();
        List<Rule> items = new ArrayList<Rule>();
        for (ObjectComparator event : events) {
            items.add(event instanceof Rule ? (Rule) event : new Rule(event.getValues()));
        }
        ListEventBuilder<?> builder = new SimpleEventBuilder(EventNames.LIST);
        builder.setItems(items);
        enqueue(builder);
    }

    /**
     * Queues the rules of the views that were shown and writes them to the store at once
     */
    public synchronized void send(List<ObjectComparator> events) {
        record(events);
        flush();
    }
}
