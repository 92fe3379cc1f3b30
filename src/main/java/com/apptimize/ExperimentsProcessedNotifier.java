/*
 * Runnable that calls every processed listener in list order; an exception thrown by one listener
 * ends the loop, so later listeners are not told.
 */
package com.apptimize;

import java.util.List;

/**
 * Tells the experiments-processed listeners that a new configuration was processed (run on the main thread).
 */
class ExperimentsProcessedNotifier extends Counters {

    private final ExperimentManager manager;
    private final List<Apptimize.OnExperimentsProcessedListener> listeners;

    ExperimentsProcessedNotifier(ExperimentManager manager, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.manager = manager;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            listener.onExperimentsProcessed();
        }
    }
}
