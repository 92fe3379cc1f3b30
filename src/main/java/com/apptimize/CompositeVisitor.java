package com.apptimize;

/**
 * Lets two bindings visit each node, the first one first.
 */
public class CompositeVisitor implements Binding {
    private final Binding first;
    private final Binding second;

    public CompositeVisitor(final Binding first, final Binding second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean visitNode(final ModelNode node) {
        return node.accept(first) && node.accept(second);
    }
}
