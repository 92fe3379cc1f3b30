/*
 * Two-stage chain over a model visitor. Its add returns this, so handlers can be added in a single
 * fluent expression.
 */
package com.apptimize;

/**
 * The chain that walks a configuration for the recorder of defaults.
 */
public class RecorderChain extends TwoStageChain {
    public RecorderChain(final ModelVisitor visitor) {
        super(visitor);
    }

    public RecorderChain add(final WalkHandler<?, ?> handler) {
        addHandler(handler);
        return this;
    }
}
