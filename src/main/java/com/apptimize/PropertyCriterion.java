/*
 * Criterion whose value comes from the evaluation context. It looks up a user attribute by name
 * and falls back to the feature flag of the same name.
 */
package com.apptimize;

/**
 * A criterion on the user's attributes (the properties the app sets for the user);
 * a name that is no user attribute is looked up among the feature flags.
 */
public class PropertyCriterion extends Criterion {
    public PropertyCriterion(String name) {
        super(TargetingCondition.string(21), name);
    }

    @Override
    public Object getValue(EvaluationContext ctx) {
        // containsKey is used rather than a null check, so an attribute explicitly set to null
        // yields null and does not fall through to the flags.
        if (ctx.getProperties().containsKey(name)) {
            return ctx.getProperties().get(name);
        }
        return ctx.getFlags().get(name);
    }
}
