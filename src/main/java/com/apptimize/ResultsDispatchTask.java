/*
 * Task that hands one VariantSet to every observer registered on the engine, in the observers'
 * iteration order.
 */
package com.apptimize;

/**
 * Gives the engine's observers the variant results of an evaluation.
 */
public class ResultsDispatchTask extends Counters {
    private final ExperimentEngine engine;
    private final VariantSet variants;

    public ResultsDispatchTask(final ExperimentEngine engine, final VariantSet variants) {
        this.engine = engine;
        this.variants = variants;
    }

    @Override
    public void run() {
        for (Observer observer : engine.observers) {
            // Every observer gets the same VariantSet instance.
            observer.onResults(variants);
        }
    }
}
