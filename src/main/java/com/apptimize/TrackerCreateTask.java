/*
 * Counters task that builds the app's ApplicationLifecycleTracker from the application context and
 * the calling context's class loader. It publishes the tracker through the shared AtomicReference
 * and, when the calling context is an Activity, registers that activity's hooks.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class TrackerCreateTask extends Counters {
    final AtomicReference trackerReference;
    final Context context;
    final Context appContext;

    TrackerCreateTask(Context appContext, Context context, AtomicReference trackerReference) {
        this.appContext = appContext;
        this.context = context;
        this.trackerReference = trackerReference;
    }

    @Override
    public void run() {
        // The cast requires appContext to be an Application; any other Context throws
        // ClassCastException here.
        ApplicationLifecycleTracker tracker = new ApplicationLifecycleTracker((Application)appContext, context.getClassLoader());
        // The tracker is published before the activity hooks are registered, so a reader of the
        // reference can already see it while the hooks are being added.
        trackerReference.set(tracker);
        // the activity that called setup is already running: the tracker replays it
        if (context instanceof Activity) tracker.registerActivityHooks((Activity) context);
    }


}
