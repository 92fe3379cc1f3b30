/*
 * Self-typed builder for TimedEvent that holds a timestamp and a Condition interval. The setters
 * return self() for chaining, and build hands the builder to TimedEvent's constructor. When not
 * set, timestamp stays 0 and interval stays null.
 */
package com.apptimize;

public abstract class TimedBuilder<T extends TimedBuilder<T>> extends EventBuilder<T, TimedEvent> {

    private long timestamp;
    private Condition interval;

    public TimedBuilder(EventNames owner) {
        super(owner);
    }

    public T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    public T setInterval(Condition interval) {
        this.interval = interval;
        return self();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Condition getInterval() {
        return interval;
    }

    @Override
    public TimedEvent build() {
        return new TimedEvent(this);
    }
}
