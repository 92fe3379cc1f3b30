package com.apptimize;

import java.util.List;

/**
 * A node of a config model tree that a {@link Binding} walks.
 */
public interface ModelNode {
    /**
     * Lets the binding visit this node (double dispatch to its visit overload).
     */
    boolean accept(Binding binding);

    List<ModelNode> getChildren();
}
