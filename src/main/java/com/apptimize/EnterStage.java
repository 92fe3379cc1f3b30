package com.apptimize;

/**
 * First step of a {@link TwoStageChain} at each node: the chain's handlers take
 * the node as their current one, before the chain's binding visits it.
 */
class EnterStage implements Binding {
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
