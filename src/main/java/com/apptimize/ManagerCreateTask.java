package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ManagerCreateTask extends Counters {
    final AtomicReference managerReference;
    final Context context;
    final Context appContext;

    ManagerCreateTask(Context appContext, Context context, AtomicReference managerReference) {
        this.appContext = appContext;
        this.context = context;
        this.managerReference = managerReference;
    }

    @Override
    public void run() {
        ApplicationLifecycleTracker tracker = new ApplicationLifecycleTracker((Application)appContext, context.getClassLoader());
        managerReference.set(tracker);
        // the activity that called setup is already running: the tracker replays it
        if (context instanceof Activity) tracker.registerActivityHooks((Activity) context);
    }


}
