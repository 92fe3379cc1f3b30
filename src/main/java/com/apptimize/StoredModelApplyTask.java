/*
 * Task that runs once the listeners have handled a stored model. It passes the model, its
 * variants, the state record, the tracked test ids and the evaluation context to
 * ExperimentEngine.applyIfNewer, which decides whether to apply it. It then runs the optional
 * callback. The callback runs after the apply call returns, so it sees any state that the apply
 * changed.
 */
package com.apptimize;

import java.util.Set;

/**
 * After the listeners are done with a stored model: applies it if it is not older than the
 * active one, then runs the callback.
 */
public class StoredModelApplyTask extends Counters {
    private final ExperimentEngine engine;
    private final BaseModel model;
    private final VariantSet variants;
    private final ExperimentState record;
    private final Set<Long> trackedTestIds;
    private final EvaluationContext context;
    private final Counters callback;

    public StoredModelApplyTask(final ExperimentEngine engine, final BaseModel model, final VariantSet variants,
                               final ExperimentState record, final Set<Long> trackedTestIds,
                               final EvaluationContext context, final Counters callback) {
        this.engine = engine;
        this.model = model;
        this.variants = variants;
        this.record = record;
        this.trackedTestIds = trackedTestIds;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        engine.applyIfNewer(model, variants, record, trackedTestIds, context);
        // The callback is optional; a null one is skipped.
        if (callback != null) {
            callback.run();
        }
    }
}
