/*
 * Uses default methods, so an implementation overrides only the node types it cares about. The
 * overload is picked at compile time by the static type of this in each accept. When nothing is
 * overridden, every visit returns true and the walk goes on.
 */
package com.apptimize;

/**
 * A visitor of the config model tree. Each node's {@code accept} calls the visit
 * overload for its own type; every overload falls back on {@link #visitNode}.
 * A result of false stops the walk.
 */
public interface ModelVisitor {
    default boolean visit(ResponseModel model) {
        return visitNode(model);
    }

    default boolean visit(ConditionGroup group) {
        return visitNode(group);
    }

    default boolean visit(Payload payload) {
        return visitNode(payload);
    }

    default boolean visit(Result result) {
        return visitNode(result);
    }

    default boolean visit(Filter filter) {
        return visitNode(filter);
    }

    default boolean visit(ModelEntry entry) {
        return visitNode(entry);
    }

    default boolean visitNode(ModelNode node) {
        return true;
    }
}
