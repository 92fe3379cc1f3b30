/*
 * A task that, when run, passes the old and new assignments and the update kind to every observer
 * on the engine, in the order engine.observers iterates.
 */
package com.apptimize;

/**
 * Tells the engine's observers that the assignments changed from one value to another.
 */
public class AssignmentsUpdateTask extends Counters {
    private final ExperimentEngine engine;
    private final Assignments oldValue;
    private final Assignments newValue;
    private final UpdateKind kind;

    public AssignmentsUpdateTask(final ExperimentEngine engine, final Assignments oldValue,
                             final Assignments newValue, final UpdateKind kind) {
        this.engine = engine;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The observer list is read when the task runs, not when it is built, so observers added
        // in between are notified.
        for (Observer observer : engine.observers) {
            observer.onUpdate(oldValue, newValue, kind);
        }
    }
}
