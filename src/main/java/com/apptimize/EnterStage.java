/*
 * visitNode passes each node to every handler's enter, in the order the handlers were added to the
 * chain, and always returns true.
 */
package com.apptimize;

/**
 * First step of a {@link TwoStageChain} at each node: the chain's handlers take
 * the node as their current one, before the chain's visitor visits it.
 */
class EnterStage implements ModelVisitor {
    private final TwoStageChain chain;

    EnterStage(TwoStageChain chain) {
        this.chain = chain;
    }

    @Override
    public boolean visitNode(ModelNode node) {
        for (WalkHandler<?, ?> handler : chain.handlers) {
            handler.enter(node);
        }
        return true;
    }
}
