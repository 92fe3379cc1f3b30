/*
 * When run, calls onDispatch on each observer currently in engine.observers, in iteration order;
 * it carries no data of its own.
 */
package com.apptimize;

/**
 * Tells the engine's observers to dispatch what they hold.
 */
public class AsyncDispatchTask extends Counters {
    private final ExperimentEngine engine;

    public AsyncDispatchTask(final ExperimentEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        for (Observer observer : engine.observers) {
            observer.onDispatch();
        }
    }
}
