/*
 * Passes Results through unchanged and judges whether the current one applies to the user.
 */
package com.apptimize;

/**
 * Decides whether the result the walk is in applies to the user: its payload is tracked, its
 * conditions hold in the context, and it is the variant picked for the user.
 */
public class AppliedResultHandler extends WalkHandler<Result, Result> {
    VariantPicker variantPicker;
    ContextStage stage;
    PreFilter preFilter;

    public AppliedResultHandler() {
        super(Result.class, null);
    }

    @Override
    protected Result convert(final Result result) {
        return result;
    }

    public boolean isActive() {
        final Result result = getCurrent();
        // A null pre-filter or stage counts as passing, but a null variant picker makes the result
        // inactive; the last test compares identity, not equals.
        return result != null
                && (preFilter == null || preFilter.passes())
                && (stage == null || stage.matches())
                && variantPicker != null && result == variantPicker.getCurrent();
    }
}
