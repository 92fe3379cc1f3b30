/*
 * Handler chain that walks a configuration for one user and passes its nodes to the visitor; add
 * registers a handler and returns this, so calls can be chained.
 */
package com.apptimize;

/**
 * The chain that walks a configuration for one user: its handlers follow the walk and the
 * visitor sees each node. It carries the app key and user id that decide the variants.
 */
public class ExperimentWalker extends TwoStageChain {
    final String appKey;
    final String userId;

    public ExperimentWalker(final String appKey, final String userId, final ModelVisitor visitor) {
        super(visitor);
        this.appKey = appKey;
        this.userId = userId;
    }

    public ExperimentWalker add(final WalkHandler<?, ?> handler) {
        addHandler(handler);
        return this;
    }
}
