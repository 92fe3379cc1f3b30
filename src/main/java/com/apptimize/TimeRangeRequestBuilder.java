/*
 * Generic builder for TimeRangeEvent in the self-typed style: each setter stores its value and
 * returns self(), so calls chain with the concrete subclass type. TimeRangeEvent's constructor
 * reads the values back through the getters. Any value never set stays 0.
 */
package com.apptimize;

import android.content.Context;

/**
 * Builder of a marker event that covers a gap in the event stream's clock.
 */
public abstract class TimeRangeRequestBuilder<T extends TimeRangeRequestBuilder<T>> extends EventBuilder<T, TimeRangeEvent> {

    private long from;
    private long to;
    private long rangeStart;
    private long rangeEnd;

    public TimeRangeRequestBuilder(EventNames owner) {
        super(owner);
    }

    public T setFrom(long from) {
        this.from = from;
        return self();
    }

    public T setTo(long to) {
        this.to = to;
        return self();
    }

    public T setContext(Context context) {
        return self();
    }

    public T setRangeStart(long rangeStart) {
        this.rangeStart = rangeStart;
        return self();
    }

    public T setRangeEnd(long rangeEnd) {
        this.rangeEnd = rangeEnd;
        return self();
    }

    public long getFrom() {
        return from;
    }

    public long getTo() {
        return to;
    }

    public long getRangeStart() {
        return rangeStart;
    }

    public long getRangeEnd() {
        return rangeEnd;
    }

    @Override
    public TimeRangeEvent build() {
        // The event copies every value through the getters at this point, so all setters must be
        // called before build; later changes to the builder do not reach the event.
        return new TimeRangeEvent(this);
    }
}
