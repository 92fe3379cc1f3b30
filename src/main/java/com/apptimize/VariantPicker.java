/*
 * Walk handler for Payload nodes that converts each payload into the Result chosen for the
 * walker's app key and user id.
 */
package com.apptimize;

/**
 * Picks, for the payload the walk is in, the result (variant) that the walker's user falls into.
 */
public class VariantPicker extends WalkHandler<Payload, Result> {
    ExperimentWalker walker;

    public VariantPicker() {
        super(Payload.class, null);
    }

    @Override
    protected Result convert(final Payload payload) {
        // With no walker set, no variant is picked.
        return walker == null ? null : payload.select(walker.appKey, walker.userId);
    }
}
