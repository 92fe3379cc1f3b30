/*
 * Gives the evaluation time as its value, taken from the context's time first, then from the
 * store's clock, and otherwise null.
 */
package com.apptimize;

/**
 * A criterion on the evaluation time: the context's time in milliseconds since the
 * epoch, or, when the context has none, the current time of the SDK's clock.
 */
public class ContextCriterion extends Criterion {
    private final ExecutionContext config;

    public ContextCriterion(String name, ExecutionContext config) {
        super(TargetingCondition.string(12), name);
        this.config = config;
    }

    @Override
    public Object getValue(EvaluationContext ctx) {
        EvaluationTime time = ctx.getEvaluationTime();
        if (time != null && !time.isNone()) {
            return time.getTime();
        }
        // Without an ExecutionContext or a store there is no clock to read, so the value is null,
        // meaning none.
        if (config != null && config.getStore() != null) {
            return config.getStore().currentTimeMillis();
        }
        return null;
    }
}
