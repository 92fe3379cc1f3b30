/*
 * Builder for BatchMetadata. Each time defaults to -1, and the setters chain by returning this.
 */
package com.apptimize;

/**
 * Builder of {@link BatchMetadata}.
 */
class BatchMetadataBuilder extends EventBuilder<BatchMetadataBuilder, BatchMetadata> {
    /**
     * -1 stands for unset; a time never set reaches the event and its JSON as -1.
     */
    private long serverTime = -1;
    private long firstTime = -1;
    private long lastTime = -1;

    BatchMetadataBuilder(EventNames owner) {
        super(owner);
    }

    /**
     * Gives the base class's chained setters this builder's own type.
     */
    @Override
    protected BatchMetadataBuilder self() {
        return this;
    }

    public BatchMetadataBuilder setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return this;
    }

    public BatchMetadataBuilder setFirstTime(long firstTime) {
        this.firstTime = firstTime;
        return this;
    }

    public BatchMetadataBuilder setLastTime(long lastTime) {
        this.lastTime = lastTime;
        return this;
    }

    public long getServerTime() {
        return serverTime;
    }

    public long getFirstTime() {
        return firstTime;
    }

    public long getLastTime() {
        return lastTime;
    }

    @Override
    public BatchMetadata build() {
        return new BatchMetadata(this);
    }
}
