/*
 * Reads its value by name from the evaluation context's attribute map. String values shaped like
 * dotted numbers are flagged for version comparison.
 */
package com.apptimize;

import java.util.regex.Pattern;

/**
 * A criterion on the device data: a value of the device attributes, fixed for the
 * install (for instance the app or OS version). Dotted numbers are compared as versions.
 */
public class ConstantCriterion extends Criterion {
    /**
     * Two or more dot-separated digit groups: "4.1" and "10.0.2" match, while "7" and "4.1-beta"
     * do not.
     */
    private static final Pattern VERSION_SHAPE = Pattern.compile("\\d+(\\.\\d+)+");

    public ConstantCriterion(String name) {
        super(TargetingCondition.string(17), name);
    }

    @Override
    public Object getValue(EvaluationContext ctx) {
        return ctx.getAttributes().get(name);
    }

    @Override
    public boolean usesVersionComparison(EvaluationContext ctx) {
        Object value = getValue(ctx);
        return value instanceof String && VERSION_SHAPE.matcher((String) value).matches();
    }
}
