/*
 * Deferred step that carries everything needed to make a record the engine's active state and
 * apply its model. It checks the version first, so a stale model cannot replace a newer one.
 */
package com.apptimize;

import java.util.Set;

/**
 * After the listeners are done with a new model: if no newer model became active meanwhile,
 * stores the record and applies the model; then runs the callback.
 */
public class ConditionalApplyTask extends Counters {
    private final ExperimentEngine engine;
    private final int version;
    private final ExperimentState record;
    private final ResponseModel model;
    private final VariantSet variants;
    private final Set<Long> trackedTestIds;
    private final EvaluationContext context;
    private final Counters callback;

    public ConditionalApplyTask(final ExperimentEngine engine, final int version, final ExperimentState record,
                                final ResponseModel model, final VariantSet variants, final Set<Long> trackedTestIds,
                                final EvaluationContext context, final Counters callback) {
        this.engine = engine;
        this.version = version;
        this.record = record;
        this.model = model;
        this.variants = variants;
        this.trackedTestIds = trackedTestIds;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The version check, the state change and the apply all happen under the engine's lock.
        // Code that synchronizes on the engine therefore sees either none or all of them.
        synchronized (engine) {
            final ExperimentState current = engine.getCurrentState();
            // Applies when no model is active or the active version is not newer. For example,
            // this task's version 5 applies over 4 or 5, but not over 6.
            if (current == null || current.getModel() == null || current.getModel().getVersion() <= version) {
                engine.active.setState(record);
                engine.applyModel(model, variants, record, trackedTestIds, context);
            }
        }
        // Runs outside the lock, whether or not the model was applied; a null callback is allowed.
        if (callback != null) {
            callback.run();
        }
    }
}
