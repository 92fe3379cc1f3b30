/*
 * Copies the task's offline flag into the event tracker's opt-out setting, or logs a warning and
 * stops when there is no SDK instance or tracker yet.
 */
package com.apptimize;

/**
 * Applies offline mode on the SDK thread: while offline the dashboard connection stays closed.
 */
final class OfflineModeAction extends Counters {
    final OfflineModeTask task;

    OfflineModeAction(OfflineModeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (Apptimize.instance == null || Apptimize.instance.getEventTracker() == null) {
            Log.warn(Apptimize.logTag, OfflineModeAction.class.getSimpleName());
            return;
        }
        // The tracker is looked up again here: offline true sets opted-out to true, and false sets
        // it to false.
        Apptimize.instance.getEventTracker().setOptedOut(task.offline);
    }
}
