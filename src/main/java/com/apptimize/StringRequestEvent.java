/*
 * Event for a string request that carries an optional label. create() returns a Builder whose
 * self() returns the Builder itself, so chained builder calls keep the concrete type. The
 * constructor copies the label from the builder, and writeExtras adds it to the event JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class StringRequestEvent extends BaseEvent {
    private final String label;

    protected StringRequestEvent(StringRequestBuilder<?> builder) {
        super(builder);
        label = builder.getLabel();
    }

    public static StringRequestBuilder<?> create() {
        return new Builder(EventNames.STRING_REQUEST);
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        // With no label, the key is left out of the JSON instead of being written as null.
        if (label != null) {
            json.put(labelKey, label);
        }
    }

    private static final String labelKey = "";

    static class Builder extends StringRequestBuilder<Builder> {
        Builder(EventNames owner) {
            super(owner);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
