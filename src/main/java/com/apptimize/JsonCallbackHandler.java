/*
 * Routes each live-editor command to the ActivityTracker. Selections and updates apply the command
 * as config, and an action resets everything. An image request hands the answer to the image cache
 * and tells the reporter; queries and events only schedule a report.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Carries out the view-layer commands of the live editor on the tracked views.
 */
class JsonCallbackHandler implements CommandHandler {
    final ActivityTracker tracker;

    JsonCallbackHandler(ActivityTracker tracker, ActivityTrackerToken token) {
        this.tracker = tracker;
    }

    /**
     * Posting to the tracker's dispatcher defers flushPending until after the current command
     * returns, instead of running it inline.
     */
    private void reportLater() {
        tracker.dispatcher.post(new Runnable() {
            @Override
            public void run() {
                tracker.flushPending();
            }
        });
    }

    @Override
    public void refresh() {
        tracker.refreshViews();
    }

    @Override
    public void handleQuery(JSONObject command) {
        reportLater();
    }

    @Override
    public void handleSelection(JSONObject command) {
        tracker.applyConfig(command);
    }

    @Override
    public void handleAction(JSONObject command) {
        // The reset runs before the report is posted, so the later flush sees the reset state.
        tracker.resetAll();
        reportLater();
    }

    @Override
    public void handleRequest(JSONObject command) {
        tracker.imageCache.onImageResponse(command);
        tracker.reporter.onImageAnswered();
    }

    @Override
    public void handleUpdate(JSONObject command) {
        tracker.applyConfig(command);
    }

    @Override
    public void handleEvent(JSONObject command) {
        reportLater();
    }
}
