/*
 * Composite visitor that offers a node to up to four visitors in a fixed order, skipping unset
 * ones.
 */
package com.apptimize;

/**
 * A visitor made of parts that each visit the node in turn: the two given ones, then the
 * stages first and second when set. A part that returns false stops the walk.
 */
public class Stage implements ModelVisitor {
    final ModelVisitor head;
    final ModelVisitor tail;
    Stage first;
    Stage second;

    public Stage(final ModelVisitor head, final ModelVisitor tail) {
        this.head = head;
        this.tail = tail;
    }

    @Override
    public boolean visitNode(final ModelNode node) {
        // Short-circuits: if head rejects the node, tail, first and second never see it. With no
        // parts set, the node passes.
        if (head != null && !node.accept(head)) {
            return false;
        }
        if (tail != null && !node.accept(tail)) {
            return false;
        }
        if (first != null && !node.accept(first)) {
            return false;
        }
        return second == null || node.accept(second);
    }
}
