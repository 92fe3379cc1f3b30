/*
 * Holds the SDK's per-process state: whether it may run, whether deferred start has happened, and
 * the pieces of the event stream. isEnabled() combines the kill switch with the config cache, and
 * skipCall() uses it to guard public calls. The constructor picks the executor once, reading
 * threadingEnabled: either one daemon thread, or inline on the caller. attach() must run before
 * the stream works, because it creates the sync controller and hands it to the queue. disable()
 * flips the switch, refreshes the flag set and stops the controller. The static helpers stamp
 * event builders with times and a snapshot of the attributes.
 */
package com.apptimize;

import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * The SDK's core state for this process: whether it may run (the cache's enable lists and the
 * kill switch), whether its deferred start has run, and the event stream's queue, store and
 * serial executor.
 */
public class ApptimizeCore {
    static final String TAG = ApptimizeCore.class.getSimpleName();
    /** When false, the event stream's work runs on the calling thread. */
    static boolean threadingEnabled = true;

    /** Receives the summary of each event entering the stream. */
    interface Recorder {
        void record(JSONObject summary);
    }

    /** The current enable state, refreshed before each unit of event-stream work. */
    final class FlagSet {
        /**
         * Evaluated when the FlagSet is built, so it reflects the state at that moment until
         * refresh() is called.
         */
        private volatile boolean enabled = ApptimizeCore.this.isEnabled();

        boolean isEnabled() {
            return enabled;
        }

        void refresh() {
            enabled = ApptimizeCore.this.isEnabled();
        }
    }

    /** Holder of the {@link FlagSet}. */
    final class Flags {
        private final FlagSet current = new FlagSet();

        FlagSet current() {
            return current;
        }
    }

    final Context context;
    final ConfigCache configCache;
    final Flags flags;
    final Executor executor;
    final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    volatile EventQueue queue;
    volatile DataStore store;
    volatile Recorder recorder;
    /** The event stream's sequencer, created once the queue and store are attached. */
    volatile SyncTarget sync;

    private volatile boolean initialized;
    private volatile boolean disabled;

    ApptimizeCore(Context context, ConfigCache configCache) {
        this.context = context;
        this.configCache = configCache;
        // Must follow the assignment of configCache: building Flags builds a FlagSet, whose
        // initializer calls isEnabled(), which reads configCache.
        this.flags = new Flags();
        // Read only here, so changing threadingEnabled later has no effect on a core that already
        // exists.
        if (threadingEnabled) {
            this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, TAG);
                    // A daemon thread does not keep the VM from exiting while it waits for work.
                    thread.setDaemon(true);
                    return thread;
                }
            });
        } else {
            this.executor = new Executor() {
                @Override
                public void execute(Runnable command) {
                    command.run();
                }
            };
        }
    }

    /** Hands the event stream its queue, store and recorder once they exist. */
    void attach(EventQueue queue, DataStore store, Recorder recorder) {
        this.queue = queue;
        this.store = store;
        this.recorder = recorder;
        // The controller is published only here, so disable() before attach() finds sync null and
        // stops nothing; calling attach again creates a new controller.
        this.sync = new SyncController(this);
        queue.attach(sync);
    }

    boolean isInitialized() {
        return initialized;
    }

    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /** Kill switch: from now on the SDK does not run in this process. */
    void disable() {
        // Set before refresh() so that the flag set reads the new, disabled state.
        disabled = true;
        flags.current().refresh();
        if (sync != null) {
            sync.stop();
        }
    }

    /** True while the SDK may run: not killed, and enabled by the cache's enable lists. */
    boolean isEnabled() {
        // A null cache counts as enabled, so with no cache only disable() can turn the SDK off.
        return !disabled && (configCache == null || configCache.isEnabled());
    }

    /**
     * True when a call must be skipped because the SDK may not run; the message is then logged at
     * the given level. False (nothing logged) while the SDK runs normally.
     */
    boolean skipCall(ApptimizeOptions.LogLevel level, String tag, String message) {
        // Returns true on every disabled path, including NONE, which logs nothing but still skips
        // the call.
        if (isEnabled()) {
            return false;
        }
        switch (level) {
            case ERROR:
                Logger.error(tag, message);
                break;
            case WARNING:
                Logger.warn(tag, message);
                break;
            case INFO:
                Logger.info(tag, message);
                break;
            case DEBUG:
                Logger.debug(tag, message);
                break;
            case VERBOSE:
                Logger.verbose(tag, message);
                break;
            case NONE:
            default:
                break;
        }
        return true;
    }

    /** Events in the store not yet uploaded, plus those still queued. */
    int countPending() {
        // Each volatile field is read once into a local, so a concurrent attach() cannot change it
        // between the null check and its use.
        DataStore current = store;
        EventQueue pending = queue;
        int count = pending != null ? pending.size() : 0;
        if (current != null) {
            // Adds the size of the store's current event batch to the queued count; with neither
            // attached the result is 0.
            count += current.getEventBatch().size();
        }
        return count;
    }

    private static void stamp(ApptimizeCore core, EventBuilder<?, ?> builder) {
        // The builder receives the wall-clock time through setDuration and the uptime through
        // setValue.
        builder.setDuration(System.currentTimeMillis());
        builder.setValue(SystemClock.elapsedRealtime());
        // Copies the attributes, so later changes to core.attributes do not reach a builder that
        // has already been stamped.
        builder.setAttributes(new HashMap<String, Object>(core.attributes));
    }

    /** Stamps a new event with the wall-clock time, the uptime and the current attributes. */
    static void prepareEvent(ApptimizeCore core, EventBuilder<?, ?> builder) {
        stamp(core, builder);
    }

    /** Same as {@link #prepareEvent} for a time-range event, which also carries the app context. */
    static void prepareTimeRange(ApptimizeCore core, TimeRangeRequestBuilder<?> builder) {
        stamp(core, builder);
        // Gets the same stamps as any other event, then adds the core's Context.
        builder.setContext(core.context);
    }
}
