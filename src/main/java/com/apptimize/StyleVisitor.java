/*
 * Visitor that passes entries and styles on to a StyleCollector only while appliedResult is set
 * and active. Both visit methods always return true, so the traversal goes on.
 */
package com.apptimize;

/**
 * Hands the styles of the results that apply to the user to a style collector.
 */
public class StyleVisitor extends BaseVisitor {
    private final StyleCollector styles;
    AppliedResultHandler appliedResult;

    public StyleVisitor(final StyleCollector styles) {
        this.styles = styles;
    }

    @Override
    public boolean visitEntry(final ModelEntry entry) {
        // With no appliedResult, nothing is collected.
        if (appliedResult != null && appliedResult.isActive()) {
            styles.visitEntry(entry);
        }
        return true;
    }

    @Override
    public boolean visitStyle(final Filter filter) {
        if (appliedResult != null && appliedResult.isActive()) {
            styles.visitStyle(filter);
        }
        return true;
    }
}
