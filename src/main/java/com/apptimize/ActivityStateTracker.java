/*
 * Tracks whether the app as a whole is in the foreground by folding activity starts and scheduled
 * stops into a small state machine, and reports the transitions to registered callbacks. An
 * opening while INITIAL or STOPPED moves to STARTED and fires onStarted or onResumed; scheduleStop
 * moves to STOP_PENDING and arms a stop timer, and dispatchStop turns a still-pending stop into
 * STOPPED and fires onStopped. An opening that arrives while the stop is pending returns to
 * STARTED silently, so a quick switch between activities produces no events. The state field is
 * guarded by the instance lock, while listener calls happen outside it.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityStateTracker implements AppStateSource {
    private static final String TAG;
    private static final String[] lookupStrings;
    private Task stopTimer;
    private TrackerState state;
    /**
     * Copy-on-write, so the dispatch loops iterate a snapshot and a listener added by register
     * during a loop does not make it fail.
     */
    private List<GuardedListener> listeners = new CopyOnWriteArrayList();
    /**
     * Weak-keyed, so an activity that is garbage collected drops out of the set without an
     * explicit removal.
     */
    Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap());
    private Set<Activity> pendingActivities = Collections.newSetFromMap(new WeakHashMap());
    private final ExecutionContext provider;
    private final ConfigCache config;

    /**
     * Last event sent to listeners, read only to replay it to late registrants; NONE means nothing
     * has been sent yet.
     */
    private LastEvent lifecycleState = LastEvent.NONE;
    /**
     * Weak so the tracker does not keep the last reported activity alive; once it is cleared,
     * nothing is replayed.
     */
    private WeakReference<Activity> currentActivity = new WeakReference(null);

    public ActivityStateTracker(LifecycleTracker lifecycle, ExecutionContext provider, ConfigCache config) {
        this.config = config;
        this.provider = provider;
        // Created once here and reused by every scheduleStop call.
        this.stopTimer = provider.getStore().newTask(new StopTask(this));
        this.state = TrackerState.INITIAL;
        // A null lifecycle source is allowed; then no handler is attached and the tracker is
        // driven only by direct calls.
        if (lifecycle != null) {
            lifecycle.addListener(new ActivityLifecycleHandler(this, null));
        }
    }

    @Override
    public void register(LifecycleCallbacks listener) {
        // Replay comes before the add, so the new listener gets the current state once from here
        // and later events from the dispatch loops.
        notifyListener(listener);
        listeners.add(new GuardedListener(config, listener));
    }

    // Replays the last dispatched event to a newly added listener.
    private void notifyListener(LifecycleCallbacks listener) {
        Activity activity = this.currentActivity.get();
        // No replay when no activity has been reported yet or it has been collected, even if the
        // last event was a stop.
        if (activity == null) return;
        // NONE has no case here and so replays nothing.
        switch(lifecycleState) {
            case RESUMED:
                listener.onResumed(activity);
                break;
            case STOPPED:
                listener.onStopped();
                break;
            case STARTED:
                listener.onStarted(activity);
                break;
        }
    }

    final void dispatchStop() {
        boolean stateChanged = false;
        // Only the test-and-set of the state is locked; listeners are called after the lock is
        // released, so callbacks run without this monitor held.
        synchronized(this) {
            // If an opening arrived after scheduleStop, the state is already back to STARTED and
            // this call does nothing.
            if (this.state == TrackerState.STOP_PENDING) {
                this.state = TrackerState.STOPPED;
                stateChanged = true;
            }
        }
        if (stateChanged) {
            lifecycleState = LastEvent.STOPPED;
            for (LifecycleCallbacks listener : listeners) {
                listener.onStopped();
            }
        }
    }

    synchronized void scheduleStop(boolean immediately) {
        // A second request while a stop is pending or done only logs; the timer is not re-armed,
        // so the first deadline stands.
        if (this.state != TrackerState.STOP_PENDING && this.state != TrackerState.STOPPED) {
            this.state = TrackerState.STOP_PENDING;
            if (immediately) {
                // The delayed path leaves a window in which onActivityOpened can move the state
                // out of STOP_PENDING before dispatchStop checks it.
                this.stopTimer.runNow();
            } else {
                this.stopTimer.runAfter(600L);
            }
        } else {
            Logger.notice(TAG, lookupStrings[3]);
        }
    }

    private void onActivityOpened(Activity activity) {
        boolean fireEvent = false;
        boolean resumed = false;
        synchronized(this) {
            switch(this.state) {
                case STARTED:
                    // A second opening with no stop in between is logged as an error and fires
                    // nothing.
                    Logger.severe(TAG, lookupStrings[0]);
                    break;
                // The pending stop is abandoned: the state returns to STARTED with no event, since
                // listeners never saw a stop.
                case STOP_PENDING:
                    this.state = TrackerState.STARTED;
                    break;
                // Returning after a real stop is reported as onResumed; the first opening from
                // INITIAL is reported as onStarted.
                case STOPPED:
                    this.state = TrackerState.STARTED;
                    resumed = true;
                    fireEvent = true;
                    break;
                case INITIAL:
                    this.state = TrackerState.STARTED;
                    fireEvent = true;
                    break;
            }
        }
        if (fireEvent) {
            lifecycleState = resumed ? LastEvent.RESUMED : LastEvent.STARTED;
            // The activity is recorded only when an event fires, so replay uses the activity that
            // opened the current foreground span.
            currentActivity = new WeakReference(activity);
            for (LifecycleCallbacks listener : listeners) {
                if (resumed) {
                    listener.onResumed(activity);
                } else {
                    listener.onStarted(activity);
                }
            }
        }
    }

    final boolean isInvokedBy() {
        // Walks the whole current stack on each call, so the cost grows with stack depth; returns
        // true at the first frame matching both the class name and the method name from the lookup
        // table.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().equals(lookupStrings[2]) && element.getMethodName().equals(lookupStrings[1])) {
                return true;
            }
        }
        return false;
    }

    final void activityStarted(Activity activity) {
        boolean isEmpty;
        synchronized (this) {
            // Emptiness is read and the activity added under one lock, so of two concurrent first
            // starts only one sees an empty set.
            isEmpty = startedActivities.isEmpty();
            startedActivities.add(activity);
        }
        // Only the change from no started activities to one calls onActivityOpened; a second
        // activity starting while one is in the set is just recorded.
        if (isEmpty) {
            onActivityOpened(activity);
        }
    }

    /**
     * Uses the same monitor as the state changes; the weak keys let abandoned pending entries
     * disappear after collection.
     */
    synchronized void addPending(Activity activity) {
        pendingActivities.add(activity);
    }

    synchronized void removePending(Activity activity) {
        pendingActivities.remove(activity);
    }

    // Decodes the XOR-obfuscated string table.
    static {
        // Builds lookupStrings one slot per pass: each pass XORs every character of the current
        // text with one of five keys picked by its index modulo 5 (index 7 uses the third, 7 % 5 =
        // 2), interns the result and stores it in the next slot. Stages run default, 0, 1, 2 to
        // fill slots 0 to 3, after which the array is published and TAG is set from the class's
        // simple name.
        String[] decoded = new String[4];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int nextStage = -1;
        decode:
        while (true) {
            int stage = nextStage;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int mode;
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 66;
                                break;
                            case 1:
                                key = 112;
                                break;
                            case 2:
                                key = 126;
                                break;
                            case 3:
                                key = 6;
                                break;
                            default:
                                key = 108;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    mode = 1;
                    continue;
                }
                if (end <= pos) {
                    String result = new String(buffer).intern();
                    switch (stage) {
                        case 0:
                            target[slot] = result;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            nextStage = 1;
                            continue decode;
                        case 1:
                            target[slot] = result;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            nextStage = 2;
                            continue decode;
                        case 2:
                            target[slot] = result;
                            lookupStrings = decoded;
                            TAG = ActivityStateTracker.class.getSimpleName();
                            break decode;
                        default:
                            target[slot] = result;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            nextStage = 0;
                            continue decode;
                    }
                }
                mode = 0;
            }
        }
    }
}
