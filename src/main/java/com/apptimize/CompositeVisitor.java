/*
 * Combines two visitors into one that requires both to succeed at each node.
 */
package com.apptimize;

/**
 * Lets two visitors visit each node, the first one first.
 */
public class CompositeVisitor implements ModelVisitor {
    private final ModelVisitor first;
    private final ModelVisitor second;

    public CompositeVisitor(final ModelVisitor first, final ModelVisitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean visitNode(final ModelNode node) {
        // The && short-circuits: when the first visitor returns false, the second never sees the
        // node.
        return node.accept(first) && node.accept(second);
    }
}
