/*
 * Count event that takes the pending count from its ValueEventBuilder and writes it into the
 * event's JSON; create returns a builder named with EventNames.COUNT.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class CountEvent extends BaseEvent {
    private int pendingCount;

    public static ValueEventBuilder<?> create() {
        return new SimpleValueBuilder(EventNames.COUNT);
    }

    protected CountEvent(ValueEventBuilder<?> builder) {
        super(builder);
        // Read once at construction, so changes to the builder afterwards do not reach this event.
        pendingCount = builder.getPendingCount();
    }

    @Override
    protected void addExtras(JSONObject json) {

    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        json.put("", pendingCount);
    }
}
