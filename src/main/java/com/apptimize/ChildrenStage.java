/*
 * Visitor stage that descends into a node's children through the whole chain.
 */
package com.apptimize;

/**
 * Third step of a {@link TwoStageChain} at each node: the chain walks the node's
 * children, unless a handler closed the branch. False from a child stops the walk.
 */
class ChildrenStage implements ModelVisitor {
    private final TwoStageChain chain;

    ChildrenStage(TwoStageChain chain) {
        this.chain = chain;
    }

    @Override
    public boolean visitNode(ModelNode node) {
        for (WalkHandler<?, ?> handler : chain.handlers) {
            // One refusing handler ends this stage with true: the children are skipped, but the
            // siblings are still walked.
            if (!handler.admits()) {
                return true;
            }
        }
        for (ModelNode child : node.getChildren()) {
            // Children are visited by the chain itself, and a false result skips the remaining
            // children.
            if (!child.accept(chain)) {
                return false;
            }
        }
        return true;
    }
}
