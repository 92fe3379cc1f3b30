/*
 * Predicate over model-tree nodes; each subclass decides which nodes pass.
 */
package com.apptimize;

/**
 * Decides whether a node of the config model tree is taken.
 */
public abstract class NodeFilter {
    public abstract boolean accept(ModelNode node);
}
