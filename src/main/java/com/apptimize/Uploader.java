/*
 * schedule and flush queue uploadTask on a single daemon scheduler thread. The task reads the
 * registered manager under the lock and calls its uploadEvents. upload builds a single JSON body
 * and posts it synchronously on whichever thread calls it. manager, pending and shutdown are
 * guarded by the instance lock; after shutdown, schedule and flush do nothing.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the experiment manager's pending events and metrics to the SDK's server with an HTTP POST.
 * Uploads run on a worker thread: {@link #schedule()} after a delay, {@link #flush()} at once.
 */
public class Uploader {

    private static final String TAG = Uploader.class.getSimpleName();
    static final int TIMEOUT_MS = 15000;

    private final String serverUrl;
    private final long delayMs;
    /**
     * A single thread means uploads never overlap, and as a daemon it never keeps the process
     * alive.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            ExperimentManager target;
            // register may change manager from another thread, hence the read under the lock.
            // uploadEvents then runs outside the lock, so it cannot block schedule or flush.
            synchronized (Uploader.this) {
                target = manager;
            }
            // With no manager registered the task does nothing and the events keep waiting.
            if (target != null) {
                target.uploadEvents();
            }
        }
    };

    private ExperimentManager manager;
    /**
     * The last upload handed to the worker; schedule folds new requests into it while it has not
     * finished.
     */
    private ScheduledFuture<?> pending;
    private boolean shutdown = false;

    /**
     * @param serverUrl the URL the SDK's settings give for the server; events are posted to it
     * @param delayMs how long {@link #schedule()} waits before uploading, so that events are sent together
     */
    public Uploader(String serverUrl, long delayMs) {
        this.serverUrl = serverUrl;
        this.delayMs = delayMs;
    }

    public synchronized void register(ExperimentManager manager) {
        this.manager = manager;
    }

    /**
     * Uploads after the delay, unless an upload is already waiting.
     */
    public synchronized void schedule() {
        if (shutdown) {
            return;
        }
        // While the task is waiting or running, a new schedule is dropped. For example, ten events
        // within delayMs lead to a single upload, delayMs after the first. Once the task is done,
        // the next schedule queues a new one.
        if (pending != null && !pending.isDone()) {
            return;
        }
        // The shutdown check above prevents this call from reaching a shut-down executor, which
        // would reject the task.
        pending = worker.schedule(uploadTask, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Uploads now, in place of any waiting upload.
     */
    public synchronized void flush() {
        if (shutdown) {
            return;
        }
        if (pending != null) {
            // cancel(false) lets an upload that is already running finish; the zero-delay task
            // then runs after it on the single thread.
            pending.cancel(false);
        }
        pending = worker.schedule(uploadTask, 0L, TimeUnit.MILLISECONDS);
    }

    /**
     * Drops the waiting upload; the events stay pending until the next schedule or flush.
     */
    public synchronized void pause() {
        if (pending != null) {
            // Clearing pending lets the next schedule queue a new upload at once instead of seeing
            // a cancelled future.
            pending.cancel(false);
            pending = null;
        }
    }

    public synchronized void shutdown() {
        // The flag is set before pause so that no later schedule or flush can queue work;
        // worker.shutdown then ends the thread once it is idle.
        shutdown = true;
        pause();
        worker.shutdown();
    }

    /**
     * Posts the pending events with the metrics and attributes as one JSON array:
     * [events, variants, attributes, private attributes, index, enrolled [testId, variantId] pairs, config update time].
     *
     * @return the connection once the server accepted the upload (2xx), or null if nothing was sent
     */
    public HttpURLConnection upload(List<Result> results, ExperimentState state, VariantSet variants,
                                    Map<String, String> attributes, Map<String, Object> privateAttributes,
                                    long index, List events, Assignments assignments) {
        // With no URL or no events, null comes back without any request being made. results,
        // variants and state must be non-null once events exist.
        if (serverUrl == null || events == null || events.isEmpty()) {
            return null;
        }
        byte[] body;
        try {
            JSONArray enrolled = new JSONArray();
            // With null assignments no result counts as enrolled, so enrolled stays empty.
            // Example: results for tests 5 and 7 with ids {7} give enrolled = [[7, variantOf7]].
            Set<Long> ids = assignments != null ? assignments.getIds() : null;
            for (Result result : results) {
                if (ids != null && ids.contains(result.getTestId())) {
                    JSONArray pair = new JSONArray();
                    pair.put(result.getTestId());
                    pair.put(result.getVariantId());
                    enrolled.put(pair);
                }
            }
            JSONArray json = new JSONArray();
            json.put(new JSONArray(events));
            json.put(variants.toJson());
            json.put(new JSONObject(attributes));
            json.put(new JSONObject(privateAttributes));
            json.put(index);
            json.put(enrolled);
            // -1 stands in when the state has no last update time, so the array always has seven
            // entries.
            json.put(state.getLastUpdateTime() != null ? state.getLastUpdateTime() : -1L);
            // UTF-8 bytes match the charset declared in Content-Type, and their count is the
            // length used for fixed-length streaming.
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            Log.error(TAG, e.getMessage(), e);
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Both timeouts are 15000 ms, so a stalled server fails the upload instead of blocking
            // the worker thread indefinitely.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Declares the body's byte count as its length up front, so the request is streamed
            // rather than buffered.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                // The stream is closed even if the write throws.
                out.close();
            }
            int status = connection.getResponseCode();
            // Accepts only 200 to 299; HTTP_MULT_CHOICE is 300.
            if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
                Log.warn(TAG, serverUrl + " " + status);
                // A rejected upload is disconnected and returns null, the same as when nothing was
                // sent.
                connection.disconnect();
                return null;
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            while (in.read(buffer) != -1) {
                // drain the reply so the connection can be reused
            }
            in.close();
            // Only the failure paths call disconnect; on success the open connection goes back to
            // the caller.
            return connection;
        } catch (IOException e) {
            Log.warn(TAG, serverUrl, e);
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }
}
