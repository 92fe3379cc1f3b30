/*
 * Keeps a set of live activities and a list of ActivityViewListeners. A newly dispatched listener
 * is attached to every activity already known, and each created activity is attached to every
 * listener. A destroyed activity is dropped from the set and removed from each listener.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells ActivityViewListeners which activities are alive: each live activity is attached to a
 * listener when it is added, and later ones as they are created; destroyed ones are removed.
 */
class ActivityViewDispatcher {
    private final ClassLoader classLoader;
    private final List<ActivityViewListener> listeners = new CopyOnWriteArrayList<ActivityViewListener>();
    /**
     * Weak keys let an activity that is never reported destroyed still be collected; the set is
     * not thread-safe, so every access locks on it.
     */
    private final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    ActivityViewDispatcher(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    void dispatch(ActivityViewListener listener) {
        listeners.add(listener);
        for (Activity activity : snapshot()) {
            listener.attachActivity(activity, activity);
        }
    }

    void activityCreated(Activity activity) {
        synchronized (activities) {
            activities.add(activity);
        }
        for (ActivityViewListener listener : listeners) {
            listener.attachActivity(activity, activity);
        }
    }

    void activityDestroyed(Activity activity) {
        synchronized (activities) {
            activities.remove(activity);
        }
        for (ActivityViewListener listener : listeners) {
            listener.remove(activity);
        }
    }

    /**
     * Copies under the lock, so dispatch calls listeners without holding it.
     */
    private Activity[] snapshot() {
        synchronized (activities) {
            return activities.toArray(new Activity[0]);
        }
    }
}
