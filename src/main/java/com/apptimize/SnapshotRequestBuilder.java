/*
 * Concrete TimeRangeRequestBuilder whose self() returns this, closing its self-referencing generic
 * type for chained calls.
 */
package com.apptimize;

class SnapshotRequestBuilder extends TimeRangeRequestBuilder<SnapshotRequestBuilder> {

    protected SnapshotRequestBuilder(EventNames owner) {
        super(owner);
    }

    @Override
    protected SnapshotRequestBuilder self() {
        return this;
    }

}
