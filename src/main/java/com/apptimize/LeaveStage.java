/*
 * Visitor step that calls leave on every handler of the shared chain for each node it visits, and
 * always returns true.
 */
package com.apptimize;

/**
 * Last step of a {@link TwoStageChain} at each node: the handlers leave the node
 * and take back the values they held outside it.
 */
class LeaveStage implements ModelVisitor {
    private final TwoStageChain chain;

    LeaveStage(TwoStageChain chain) {
        this.chain = chain;
    }

    @Override
    public boolean visitNode(ModelNode node) {
        // Walking the list backwards makes the last handler in the list leave first.
        for (int i = chain.handlers.size() - 1; i >= 0; i--) {
            chain.handlers.get(i).leave(node);
        }
        return true;
    }
}
