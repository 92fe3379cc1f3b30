/*
 * Contract for nodes of the tracked view tree: the node's JSON form, its render state, the rule
 * chain above it, gathering nodes into a set, and refreshing children, recursively if asked.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the tracked view tree: a root (activity, screen or object) or a tracked view.
 */
public interface Node {
    JSONObject toJson() throws JSONException;

    RenderState getState();

    List<Rule> getAncestry();

    void collectNodes(Set<Node> currentNodes);

    void updateChildren(boolean recursive, Set<Node> updated);
}
