/*
 * Traces each visited variant as its test id, variant id and three checks, without affecting the
 * walk.
 */
package com.apptimize;

/**
 * Logs, for each result walked, whether it applies to the user.
 */
public class ResultTraceVisitor extends BaseVisitor {
    ContextStage stage;
    PreFilter preFilter;
    AppliedResultHandler appliedResult;

    public ResultTraceVisitor(final Object unused) {
    }

    @Override
    public boolean visitVariant(final Result result) {
        // Unset parts print defaults: no pre-filter counts as passing, no stage prints null, and
        // no handler counts as inactive.
        Log.trace(ExperimentEngine.TAG, result.getTestId() + " " + result.getVariantId() + " "
                + (preFilter == null || preFilter.passes()) + " "
                + (stage == null ? null : stage.evaluate()) + " "
                + (appliedResult != null && appliedResult.isActive()));
        return true;
    }
}
