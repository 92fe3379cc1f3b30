/*
 * Contract for the config model tree: each node accepts a visitor and lists its children.
 */
package com.apptimize;

import java.util.List;

/**
 * A node of a config model tree that a {@link ModelVisitor} walks.
 */
public interface ModelNode {
    /**
     * Lets the visitor visit this node (double dispatch to its visit overload).
     */
    boolean accept(ModelVisitor visitor);

    List<ModelNode> getChildren();
}
