package com.apptimize;

/**
 * Picks, for the payload the walk is in, the result (variant) that the walker's user falls into.
 */
public class ConditionVisitor extends WalkHandler<Payload, Result> {
    ExperimentWalker walker;

    public ConditionVisitor() {
        super(Payload.class, null);
    }

    @Override
    protected Result convert(final Payload payload) {
        return walker == null ? null : payload.select(walker.appKey, walker.userId);
    }
}
