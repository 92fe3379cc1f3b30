/*
 * Adapts ModelVisitor to named hooks: each visit overload forwards to one hook. Subclasses
 * override only the node kinds they care about, and every hook they leave alone keeps the walk
 * going by returning true.
 */
package com.apptimize;

/**
 * A visitor with one hook per node kind of a configuration: a payload (test) header, a result
 * (variant), a filter and an entry. Each hook returns true by default; false stops the walk.
 * The visitor does not walk children itself: a TwoStageChain around it does.
 */
public abstract class BaseVisitor implements ModelVisitor {
    @Override
    public boolean visit(final Payload payload) {
        return visitHeader(payload);
    }

    @Override
    public boolean visit(final Result result) {
        return visitVariant(result);
    }

    @Override
    public boolean visit(final Filter filter) {
        // Filters reach the hook named visitStyle.
        return visitStyle(filter);
    }

    @Override
    public boolean visit(final ModelEntry entry) {
        return visitEntry(entry);
    }

    public boolean visitHeader(final Payload header) {
        return true;
    }

    public boolean visitVariant(final Result result) {
        return true;
    }

    public boolean visitStyle(final Filter filter) {
        return true;
    }

    public boolean visitEntry(final ModelEntry entry) {
        return true;
    }
}
