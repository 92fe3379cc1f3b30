/*
 * Task that debug-logs the engine's enrolled ids under the engine's tag and then runs the optional
 * callback on the same thread.
 */
package com.apptimize;

/**
 * Ends a refresh of assignments that were read from the store: logs the enrolled tests and runs
 * the callback.
 */
public class LogAndCompleteTask extends Counters {
    private final ExperimentEngine engine;
    private final Counters callback;

    public LogAndCompleteTask(final ExperimentEngine engine, final Counters callback) {
        this.engine = engine;
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.debug(ExperimentEngine.TAG, String.valueOf(engine.getEnrolledIds()));
        // A null callback is allowed, and then only the log line is written.
        if (callback != null) {
            callback.run();
        }
    }
}
