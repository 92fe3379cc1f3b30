package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;
import android.text.format.DateUtils;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

class SyncController implements SyncTarget {

    final ApptimizeCore core;
    /**
     * Set when this target has been stopped and should not be used anymore
     */
    private volatile boolean stopped;

    /**
     * User id applied to the event stream
     */
    private String userId;
    /**
     * Most recently requested user id. Initially same as userId.
     */
    private String requestedUserId;
    /**
     * Sequence number of the most recent event
     */
    private long sequence;
    /**
     * Timestamp of the most recent event
     */
    private long maxTimestamp;
    /**
     * Size of the pending sync queue
     */
    private int pendingCount;
    /**
     * Attributes of the last event
     */
    private Map<String, Object> lastMetadata;
    /**
     * Set when the event limit was reached
     */
    private boolean limitReached;
    /**
     * Set between start and end of a batch sync
     */
    private AtomicReference<CountDownLatch> pendingLatch;
    /**
     * Handler of the looper thread
     */
    private Handler handler;
    /**
     * Reference to this target.
     */
    private final SyncTarget delegate;

    SyncController(ApptimizeCore core) {
        this.core = core;
        this.delegate = this;
        stopped = false;
        maxTimestamp = 0;
        sequence = 0;
        pendingCount = 0;
        limitReached = false;
        userId = null;
        requestedUserId = userId;
        pendingLatch = new AtomicReference<CountDownLatch>(null);
        scheduleInitialSync();
        handler = null;
    }

    /**
     * Stops this target and the event queue, preventing further events from being processed.
     */
    @Override
    public synchronized void stop() {
        this.stopped = true;
        core.queue.stop();
    }

    @Override
    public synchronized boolean isStopped() {
        return stopped;
    }

    @Override
    public void beginSync() {
        final CountDownLatch latch = new CountDownLatch(1);
        if (pendingLatch.compareAndSet(null, latch)) {
            core.executor.execute(new BeginSyncTask(this, latch));
        }
    }

    @Override
    public void endSync() {
        CountDownLatch prev = pendingLatch.getAndSet(null);
        if (prev != null) {
            prev.countDown();
        }
    }

    @Override
    public void postUserId(String userId) {
        core.executor.execute(new UserIdTask(this, userId));
    }

    @Override
    public void enqueue(EventBuilder<?, ?> builder, RequestType type) {
        core.executor.execute(new EventEnqueueTask(this, builder, type));
    }

    @Override
    public void postBatch(List<JSONObject> events, HttpURLConnection response) {
        core.executor.execute(new PostResponseHandler(this, events, response));
    }

    /**
     * Internal setup step
     */
    private void scheduleInitialSync() {
        if (core.flags.current().isEnabled()) {
            core.executor.execute(new LoadStateTask(this));
        }
    }

    /**
     * Loads the most recent event from the stored queue.
     * <p>
     * The contents of this event are needed to continue the event sequence.
     */
    void loadState() {
        // Allow access to disk before SDK has fully loaded
        StrictMode.ThreadPolicy prev = StrictMode.allowThreadDiskWrites();
        try {
            EventBatch batch = core.store.open().getEventBatch();
            try {
                JSONObject previous = batch.getSummary();
                int storedCount = batch.size();
                if (previous != null) {
                    sequence = BaseEvent.readStartTime(previous);
                    maxTimestamp = BaseEvent.readEndTime(previous);
                    lastMetadata = Collections.unmodifiableMap(new HashMap<String, Object>(BaseEvent.readProperties(previous)));
                    pendingCount = storedCount;
                    userId = BaseEvent.readDescription(previous);
                    requestedUserId = userId;
                }
            } catch (JSONException ex) {
                Logger.error(ApptimizeCore.TAG, lookupStrings[6], ex);
            } finally {
                batch.flush();
            }
        } finally {
            StrictMode.setThreadPolicy(prev);
        }
    }

    void updateUserId(String userId) {
        if (stopped) {
            return;
        }
        requestedUserId = userId;
        if (!DeviceIdentifier.equalsSafe(this.userId, userId)
                && reserveSlots(2)) {
            UserIdRequestBuilder newUserIdMarker = UserIdRequest.create();
            newUserIdMarker.setLabel(userId);
            ApptimizeCore.prepareEvent(core, newUserIdMarker);
            stampAndStore(newUserIdMarker);
            String previousUserId = this.userId;
            this.userId = userId;
            StringRequestBuilder<?> previousUserIdMarker = StringRequestEvent.create();
            previousUserIdMarker.setLabel(previousUserId);
            ApptimizeCore.prepareEvent(core, previousUserIdMarker);
            stampAndStore(previousUserIdMarker);
        }
    }

    void processRequest(EventBuilder<?, ?> event, RequestType type) {
        core.flags.current().refresh();
        if (stopped) {
            return;
        }
        validateMetadata(event);
        if (!reserveSlots(2)) {
            return;
        }
        recordIfStale(event);
        stampAndStore(event);
        if (type == RequestType.FLUSH) {
            core.queue.flush();
        }
        try {
            core.recorder.record(event.build().toSummaryJson());
        } catch (JSONException e) {
            Logger.warn(ApptimizeCore.TAG, lookupStrings[7], e);
        }
    }

    /**
     * Sets event properties that help it fit into the synchronized state stream
     */
    private void stampAndStore(EventBuilder<?, ?> request) {
        request.setName(userId);
        request.setStartTime(1 + sequence);
        ++sequence;
        stampTimestamp(request);
        BaseEvent event = request.build();
        core.queue.add(event);
        ++pendingCount;
    }

    /**
     * Logs when the event's attributes differ from those of the last event
     */
    private void validateMetadata(EventBuilder<?, ?> request) {
        core.flags.current().refresh();
        Map<String, Object> attributes = request.getAttributes();
        if (lastMetadata != null) {
            if (!MapUtils.equal(attributes, lastMetadata)) {
                if (request.getOwner() != EventNames.UNKNOWN) {
                    Logger.info(ApptimizeCore.TAG, lookupStrings[5]);
                }
            }
        }
        lastMetadata = attributes;
    }

    /**
     * Returns true when <code>slots</code> events can be safely pushed onto the queue
     */
    private boolean reserveSlots(int slots) {
        if (!limitReached && pendingCount + slots <= EventQueue.MAX_EVENTS) {
            return true;
        }
        if (limitReached) {
            return false;
        }
        // Report the number of pending events once the limit is reached
        ValueEventBuilder<?> alert = CountEvent.create();
        ApptimizeCore.prepareEvent(core, alert);
        alert.setPendingCount(pendingCount);
        stampAndStore(alert);
        limitReached = true;
        return false;
    }

    /**
     * Submits an event to fill any wall-clock gap between the previous event and the request's time.
     */
    private void recordIfStale(EventBuilder<?, ?> request) {
        if (request.getDuration() > maxTimestamp - DateUtils.MINUTE_IN_MILLIS) {
            // We haven't fallen too far behind.
        } else {
            recordTimeRange(request.getDuration(), request.getValue());
        }
    }

    /**
     * Apply the next timestamp to the given request, respecting the maximum event time tracking
     */
    private void stampTimestamp(EventBuilder<?, ?> request) {
        if (request.getDuration() <= maxTimestamp) {
            request.setEndTime(1 + maxTimestamp);
            ++maxTimestamp;
            return;
        }
        request.setEndTime(request.getDuration());
        maxTimestamp = request.getDuration();
    }

    @SuppressWarnings("unchecked")
    private void recordTimeRange(long startTime, long endTime) {
        if (stopped) {
            return;
        }

        TimeRangeRequestBuilder builder = TimeRangeEvent.create();
        ApptimizeCore.prepareTimeRange(core, builder);
        builder.setFrom(startTime);
        builder.setTo(endTime);
        builder.setContext(core.context);
        long rangeStart = 1 + maxTimestamp;
        maxTimestamp = startTime - 1;
        builder.setRangeStart(rangeStart).setRangeEnd(startTime);
        stampAndStore(builder);
    }

    public void processBatch(List<JSONObject> events, HttpURLConnection response) {
        core.flags.current().refresh();

        if (events.size() == 0) {
            return;
        }
        final boolean priorLimitReached = limitReached;
        // Allow access to disk before SDK has fully loaded
        StrictMode.ThreadPolicy prev = StrictMode.allowThreadDiskWrites();
        try {
            boolean processed = false;
            synchronized (core.queue) {
                // begun under the queue's lock, which the queue's own store writes hold first
                EventStoreWriter writer = new EventStoreWriter(core.store.open());
                try {
                    writer.acknowledge(events);
                    pendingCount = writer.size() + core.queue.size();
                    // If sync was able to catch up with queue, enable event recording
                    if (pendingCount == 0) {
                        limitReached = false;
                    }

                    if (reserveSlots(1)) {
                        stampAndStore(buildBatchRequest(events, response));
                    }
                    // Apply a user id that was requested while events could not be recorded
                    if (!DeviceIdentifier.equalsSafe(requestedUserId, userId)) {
                        updateUserId(requestedUserId);
                    }
                    core.queue.drainTo(writer);
                    writer.commit();
                    processed = true;
                } finally {
                    writer.close();
                    if (processed) {
                        core.queue.clear();
                    } else {
                        // Restore since the batch was not processed
                        limitReached = priorLimitReached;
                    }
                    pendingCount = core.countPending();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(prev);
        }
    }

    /**
     * Builds an event reporting information about the transmitted backlog of events.
     */
    private EventBuilder<?, ?> buildBatchRequest(List<JSONObject> flushed,
            HttpURLConnection response) {
        core.flags.current().refresh();
        long firstEventTime = -1;
        long lastEventTime = -1;
        try {
            firstEventTime = BaseEvent.readEndTime(flushed.get(0));
            lastEventTime = BaseEvent.readEndTime(flushed.get(flushed.size() - 1));
        } catch (JSONException ex) {
            Logger.error(ApptimizeCore.TAG, lookupStrings[4], ex);
        }

        long clockTime = -1;
        String header = response.getHeaderField(lookupStrings[3]);
        if (header != null) {
            try {
                clockTime = (new SimpleDateFormat(lookupStrings[0])).parse(header).getTime();
            } catch (ParseException ex) {
                Logger.debug(ApptimizeCore.TAG, lookupStrings[2] + header, ex);
            }
        } else {
            Logger.verbose(ApptimizeCore.TAG, lookupStrings[1]);
        }

        BatchMetadataBuilder builder = BatchMetadata.create();
        ApptimizeCore.prepareEvent(core, builder);
        return builder.setServerTime(clockTime).setFirstTime(firstEventTime).setLastTime(lastEventTime);
    }

    void ensureHandler() {
        if (!ApptimizeCore.threadingEnabled) {
            return;
        }
        if (handler == null) {
            final LooperThread thread = new LooperThread(this);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        // Wait until the handler thread has run a posted task before returning.
        final CountDownLatch latch = new CountDownLatch(1);
        handler.post(new LatchCountDownTask(this, latch));
        try {
            latch.await();
        } catch (InterruptedException ex) {
            // ignored
        }
    }

    private static final String[] lookupStrings;
    static {
        String[] encoded = new String[]{"", "", "", "", "", "", "", ""};
        for (int index = 0; index < encoded.length; index++) {
            encoded[index] = decode(encoded[index]);
        }
        lookupStrings = encoded;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }
}
