/*
 * Criterion whose value is read fresh on each call from the evaluation context's tags, keyed by
 * its name.
 */
package com.apptimize;

/**
 * A criterion on a group: the set of strings the context holds under the name.
 */
public class SegmentCriterion extends Criterion {
    public SegmentCriterion(String name) {
        super(TargetingCondition.string(22), name);
    }

    @Override
    public Object getValue(EvaluationContext ctx) {
        return ctx.getTags().get(name);
    }
}
