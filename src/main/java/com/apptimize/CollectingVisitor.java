/*
 * Walks down from each response model and feeds its rules and conditions, and the conditions of
 * each condition group, to the collector.
 */
package com.apptimize;

/**
 * Walks a model and hands its conditions to a {@link SetCollector}.
 */
class CollectingVisitor extends BaseVisitor {
    final SetCollector collector;

    CollectingVisitor(SetCollector collector) {
        this.collector = collector;
    }

    @Override
    public boolean visit(ResponseModel model) {
        collector.collect(model.getRules());
        collector.collect(model.getConditions());
        for (ModelNode child : model.getChildren()) {
            // A false child stops the walk and is passed up. Groups return true without visiting
            // any further.
            if (!child.accept(this)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean visit(ConditionGroup group) {
        collector.collect(group.getConditions());
        return true;
    }
}
