/*
 * Links the live view tree to the editor. report sends the current activity's tree with the source
 * and a timestamp. handleConfig schedules a change set onto whichever activity is current when it
 * runs. Image requests are counted, so isFinished tells when every requested image has been
 * answered. All outgoing messages go through the reporter, and sending is skipped when there is
 * none.
 */
package com.apptimize;

import android.app.Activity;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the current activity's view tree to the live editor, asks the editor for the images it
 * serves, and applies the change sets it sends.
 */
class ChangeReporter implements UriListener {
    private static final String TAG = ChangeReporter.class.getSimpleName();
    // message field names (string table entries, kept empty)
    private static final String[] KEYS = {"", "", "", ""};

    private final ActivityTracker tracker;
    private final EventReporter reporter;
    private final SystemServices services;
    private final Scheduler scheduler;
    private final AtomicInteger pendingImages = new AtomicInteger();
    /**
     * Volatile, because it may be set on a thread other than the main thread that reads it in
     * report.
     */
    private volatile String source;

    ChangeReporter(ActivityTracker tracker, EventReporter reporter, SystemServices services, Scheduler scheduler) {
        this.tracker = tracker;
        this.reporter = reporter;
        this.services = services;
        this.scheduler = scheduler;
    }

    void setSource(String source) {
        this.source = source;
    }

    /** Sends the view tree of the current activity. Runs on the main thread. */
    void report() {
        Activity activity = scheduler.getCurrentActivity();
        if (reporter == null || activity == null) {
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put(KEYS[0], source);
            message.put(KEYS[1], tracker.collectActivityJson(activity));
            message.put(KEYS[2], services.currentTimeMillis());
            reporter.sendMessage(message);
        } catch (JSONException e) {
            // An unset source is logged as the text null.
            Logger.error(TAG, String.valueOf(source), e);
        }
    }

    /** Applies a change set from the editor to the current activity. */
    void handleConfig(final JSONObject json) {
        scheduler.run(new Runnable() {
            @Override
            public void run() {
                // The activity is looked up when the task runs, not when the change set arrives.
                // The change set is dropped if no activity is current then.
                Activity activity = scheduler.getCurrentActivity();
                if (activity != null) {
                    tracker.applyActivityConfig(activity, json);
                }
            }
        });
    }

    @Override
    public void onUriRequested(URI uri) {
        if (reporter == null) {
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put(KEYS[3], uri.toString());
            // The count rises only after the message is built, so a JSON failure leaves it
            // unchanged.
            pendingImages.incrementAndGet();
            reporter.sendMessage(message);
        } catch (JSONException e) {
            Logger.error(TAG, uri.toString(), e);
        }
    }

    /** An image asked of the editor has arrived. */
    void onImageAnswered() {
        // An answer when none is pending is ignored, so two requests and three answers end at zero
        // rather than below it.
        if (pendingImages.get() > 0) {
            pendingImages.decrementAndGet();
        }
    }

    @Override
    public boolean isFinished() {
        // For example, two requests and one answer leave the count at 1, so this returns false.
        return pendingImages.get() == 0;
    }
}
