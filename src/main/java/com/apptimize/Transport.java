/*
 * One worker thread per session runs loop; start creates it and stop retires it. postQueued and
 * poll do the HTTP work outside the lock, while every read and write of outgoing, worker, busy and
 * wake happens under the instance lock. send and reset set wake and call notifyAll, so a waiting
 * worker starts its next cycle early. isCurrent lets a worker notice that stop, or stop followed
 * by start, has replaced it, and then leave.
 */
package com.apptimize;

import android.util.Pair;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live channel with the SDK server, over plain HTTP to one endpoint URL, through the
 * {@link RequestFactory} it is given.
 * <p>
 * While started, a worker thread repeats a cycle:
 * <ol>
 * <li>each queued outgoing message is sent as <code>POST endpoint</code>, body = the message's JSON
 * object text (<code>Content-Type: application/json; charset=utf-8</code>); any 2xx accepts it,
 * anything else keeps it at the head of the queue for the next cycle;</li>
 * <li><code>POST endpoint</code> with an empty body polls for queued commands (a GET of the same URL
 * is the configuration download): 200 with a JSON array of command objects, each handed in order
 * to the {@link Callback}; 204 or an empty body means none;</li>
 * <li>it waits {@link #POLL_INTERVAL_MS} (or {@link #RETRY_INTERVAL_MS} after a failure),
 * or less if a new message is sent.</li>
 * </ol>
 * </p>
 */
class Transport {
    static final String TAG = Transport.class.getSimpleName();
    static final long POLL_INTERVAL_MS = 3000;
    static final long RETRY_INTERVAL_MS = 10000;

    /** Receives each command object the server sends. */
    interface Callback {
        void handle(JSONObject command);
    }

    private static final List<Pair<String, String>> JSON_HEADERS =
            Collections.singletonList(Pair.create("Content-Type", "application/json; charset=utf-8"));

    private final String endpoint;
    private final RequestFactory requests;
    private final Callback callback;
    /**
     * A message stays in the deque until the server accepts it. postQueued reads the head without
     * removing it, so a failed send is retried in the same order on the next cycle.
     */
    private final Deque<JSONObject> outgoing = new ArrayDeque<JSONObject>();
    /**
     * The thread of the current session. stop clears it, and any worker that no longer matches it
     * leaves its loop.
     */
    private Thread worker;
    /**
     * Set while a request is prepared or under way; loop clears it after each cycle, and isIdle
     * reports it.
     */
    private boolean busy;
    /**
     * Set by send or reset so the next wait is skipped; loop clears it after each cycle.
     */
    private boolean wake;

    Transport(String endpoint, RequestFactory requests, Callback callback, ExecutionContext config) {
        this.endpoint = endpoint;
        this.requests = requests;
        this.callback = callback;
    }

    String getEndpoint() {
        return endpoint;
    }

    /** Starts the session, unless it is running. */
    synchronized void start() {
        // Calling start again while a worker exists does nothing, so there is never more than one
        // worker per session.
        if (worker != null) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                loop(Thread.currentThread());
            }
        }, TAG);
        // A daemon worker does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    /** Ends the session; queued messages stay for the next one. */
    synchronized void stop() {
        if (worker != null) {
            // Clearing worker makes isCurrent false for the old thread even after its interrupt
            // flag is cleared, for example by wait throwing.
            worker.interrupt();
            worker = null;
        }
        // Wakes a worker that is in wait, so it rechecks worker and leaves instead of sleeping out
        // the interval.
        notifyAll();
    }

    /** Drops the queued messages and starts the next cycle at once. */
    synchronized void reset() {
        outgoing.clear();
        wake = true;
        notifyAll();
    }

    /** Queues a message for the server. */
    synchronized void send(JSONObject message) {
        outgoing.addLast(message);
        wake = true;
        notifyAll();
    }

    /** True when no message is queued and no request is under way. */
    synchronized boolean isIdle() {
        return outgoing.isEmpty() && !busy;
    }

    private synchronized boolean isCurrent(Thread thread) {
        // Both checks are needed. After stop, worker no longer equals this thread; after a stop
        // and a new start, a different thread is stored and the old one must still exit.
        return worker == thread && !thread.isInterrupted();
    }

    private void loop(Thread self) {
        while (isCurrent(self)) {
            // && short-circuits: a failed send skips the poll. ok is then false, which selects the
            // retry wait, 10000 ms instead of 3000 ms.
            boolean ok = postQueued(self) && poll(self);
            synchronized (this) {
                busy = false;
                long wait = ok ? POLL_INTERVAL_MS : RETRY_INTERVAL_MS;
                // A wake set during the cycle skips the wait, so a message sent while requests
                // were running goes out at once. The worker check skips the wait when stop ran
                // partway through the cycle.
                if (!wake && worker == self) {
                    try {
                        // wait releases the lock so that send, reset and stop can run. It may also
                        // return early on notifyAll or spuriously, which only starts the next
                        // cycle sooner.
                        wait(wait);
                    } catch (InterruptedException e) {
                        // An interrupt from stop ends the thread.
                        return;
                    }
                }
                // wake is cleared only after waiting, so a send that arrives during the wait still
                // cuts the wait short, and the next cycle picks up its message.
                wake = false;
            }
        }
    }

    private boolean postQueued(Thread self) {
        while (isCurrent(self)) {
            JSONObject message;
            synchronized (this) {
                // The head is read with peek, not poll, so the message stays queued until the
                // server accepts it.
                message = outgoing.peekFirst();
                if (message == null) {
                    return true;
                }
                // From here until loop clears it, isIdle reports the transport as busy even if
                // reset empties the queue.
                busy = true;
            }
            Connection connection = null;
            try {
                connection = requests.open(URI.create(endpoint), HttpVerb.POST, JSON_HEADERS);
                connection.writeBody(message.toString().getBytes(NetworkRequest.UTF8));
                int status = connection.getResponseCode();
                connection.readBody();
                // Integer division accepts 200 to 299 only: 204 / 100 = 2 passes, while 302 / 100
                // = 3 fails and keeps the message at the head.
                if (status / 100 != 2) {
                    Logger.warn(TAG, endpoint + ' ' + status);
                    return false;
                }
            } catch (Exception e) {
                Logger.warn(TAG, endpoint, e);
                return false;
            } finally {
                // Once open succeeds, the connection is closed on every outcome.
                if (connection != null) {
                    connection.close();
                }
            }
            synchronized (this) {
                // Identity check: if reset cleared the queue during the request, or a new message
                // now heads it, the accepted message is already gone and the new head must not be
                // removed.
                if (outgoing.peekFirst() == message) {
                    outgoing.removeFirst();
                }
            }
        }
        return true;
    }

    private boolean poll(Thread self) {
        JSONArray commands;
        synchronized (this) {
            // Set again here because postQueued returns true on an empty queue without ever
            // setting busy.
            busy = true;
        }
        Connection connection = null;
        try {
            connection = requests.open(URI.create(endpoint), HttpVerb.POST, JSON_HEADERS);
            // An empty body marks the request as a poll rather than a message.
            connection.writeBody(new byte[0]);
            int status = connection.getResponseCode();
            String body = connection.readBody();
            if (status / 100 != 2) {
                Logger.warn(TAG, endpoint + ' ' + status);
                return false;
            }
            // A 204 or a body of only whitespace means no commands. Any other body must parse as a
            // JSON array, or the exception branch logs it and fails the cycle.
            if (status == HttpURLConnection.HTTP_NO_CONTENT || body.trim().length() == 0) {
                return true;
            }
            commands = new JSONArray(body);
        } catch (Exception e) {
            Logger.warn(TAG, endpoint, e);
            return false;
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        // Commands run outside the lock, after the connection is closed, in array order; the loop
        // stops early if the session ended while they ran.
        for (int i = 0; i < commands.length() && isCurrent(self); i++) {
            // An entry that is not an object, or a handler that throws a RuntimeException, is
            // logged and skipped, so one bad command stops neither the rest nor the worker.
            try {
                callback.handle(commands.getJSONObject(i));
            } catch (JSONException e) {
                Logger.warn(TAG, endpoint, e);
            } catch (RuntimeException e) {
                Logger.error(TAG, endpoint, e);
            }
        }
        // The poll counts as successful even if individual commands failed, so the normal poll
        // interval follows.
        return true;
    }
}
