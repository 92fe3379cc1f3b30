/*
 * Event that carries two pairs of longs, from/to and rangeStart/rangeEnd, which the constructor
 * copies from its builder. writeExtras puts them into the JSON object it is given. create returns
 * a Builder bound to the TIME_RANGE event name, and that builder's build constructs this event.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marker event covering a gap of the event stream's clock.
 */
class TimeRangeEvent extends BaseEvent {
    private final long from;
    private final long to;
    private final long rangeStart;
    private final long rangeEnd;

    protected TimeRangeEvent(TimeRangeRequestBuilder<?> builder) {
        // The base constructor runs first and takes the common event fields from the same builder.
        super(builder);
        from = builder.getFrom();
        to = builder.getTo();
        rangeStart = builder.getRangeStart();
        rangeEnd = builder.getRangeEnd();
    }

    public static TimeRangeRequestBuilder<?> create() {
        return new Builder(EventNames.TIME_RANGE);
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        // Each value goes under the key at the same index of the keys table, in field order.
        json.put(keys[0], from);
        json.put(keys[1], to);
        json.put(keys[2], rangeStart);
        json.put(keys[3], rangeEnd);
    }

    private static final String[] keys = {"", "", "", ""};

    static class Builder extends TimeRangeRequestBuilder<Builder> {
        /**
         * Binds the generic builder to itself, so the inherited setters return Builder and calls
         * chain.
         */
        Builder(EventNames owner) {
            super(owner);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
