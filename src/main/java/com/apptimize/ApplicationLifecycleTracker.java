/*
 * Registers one dispatcher with the Application's activity lifecycle callbacks and fans events out
 * to a list of listeners. The first listener keeps a weak set of known activities and mirrors
 * creations and destructions into an ActivityViewDispatcher. View listeners reach that dispatcher
 * through dispatchEvent. An activity that is already running at construction, or passed in later
 * and not yet known, is replayed on the main thread.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * LifecycleTracker built on the Application's activity lifecycle callbacks. The activity that is
 * already running when the tracker starts is replayed to the listeners.
 */
public class ApplicationLifecycleTracker implements LifecycleTracker {
    final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<ActivityLifecycleListener>();

    private final ActivityLifecycleDispatcher dispatcher;
    private final ActivityViewDispatcher delegate;
    private final Set<Activity> known = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    public ApplicationLifecycleTracker(Application application, ClassLoader classLoader) {
        delegate = new ActivityViewDispatcher(classLoader);
        // Added first, before the callbacks are registered, so it is in place for the first event.
        listeners.add(new KnownActivities());
        dispatcher = new ActivityLifecycleDispatcher(this, null);
        application.registerActivityLifecycleCallbacks(dispatcher);

        // Covers an activity that was already running: registering lifecycle callbacks does not
        // report creations that happened before.
        Activity current = EnvironmentUtils.findActivity(application);
        if (current != null) {
            registerActivityHooks(current);
        }
    }

    @Override
    public void addListener(ActivityLifecycleListener listener) {
        listeners.add(listener);
    }

    /**
     * Replays created, started and resumed for an activity that was running before the tracker
     * saw it.
     */
    @Override
    public void registerActivityHooks(Activity activity) {
        // An activity in the known set was already seen through the callbacks, so it is not
        // replayed.
        synchronized (known) {
            if (known.contains(activity)) {
                return;
            }
        }
        EnvironmentUtils.runOnMainThread(new ActivityResumeTask(this, dispatcher, activity));
    }

    @Override
    public void dispatchEvent(ActivityViewListener listener) {
        delegate.dispatch(listener);
    }

    // Keeps the set of activities seen and feeds the view-listener dispatcher.
    private class KnownActivities extends ActivityCallbackBase {
        @Override
        public void onActivityCreated(Activity activity) {
            synchronized (known) {
                known.add(activity);
            }
            delegate.activityCreated(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (known) {
                known.remove(activity);
            }
            delegate.activityDestroyed(activity);
        }
    }
}
