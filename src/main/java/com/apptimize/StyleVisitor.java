package com.apptimize;

/**
 * Hands the styles of the results that apply to the user to a style collector.
 */
public class StyleVisitor extends BaseVisitor {
    private final StyleCollector styles;
    RuleVisitor ruleVisitor;

    public StyleVisitor(final StyleCollector styles) {
        this.styles = styles;
    }

    @Override
    public boolean visitEntry(final ModelEntry entry) {
        if (ruleVisitor != null && ruleVisitor.isActive()) {
            styles.visitEntry(entry);
        }
        return true;
    }

    @Override
    public boolean visitStyle(final Filter filter) {
        if (ruleVisitor != null && ruleVisitor.isActive()) {
            styles.visitStyle(filter);
        }
        return true;
    }
}
