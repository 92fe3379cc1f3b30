/*
 * Task that applies a new variant set to the manager and then runs an optional callback.
 */
package com.apptimize;

/**
 * Ends the manager's refresh: applies the configuration to the manager, then runs the callback.
 */
public class ResultsUpdateRunnable extends Counters {
    private final ExperimentManager manager;
    private final boolean resetMetrics;
    private final VariantSet variants;
    private final RefreshCallback callback;

    public ResultsUpdateRunnable(final ExperimentManager manager, final boolean resetMetrics,
                                 final VariantSet variants, final RefreshCallback callback) {
        this.manager = manager;
        this.resetMetrics = resetMetrics;
        this.variants = variants;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Applied first so that the callback sees the manager already on the new configuration;
        // resetMetrics is passed through unchanged.
        manager.applyConfiguration(resetMetrics, variants);
        if (callback != null) {
            callback.run();
        }
    }
}
