/*
 * Holds a visual change's action as two strings: the interaction type it waits for, and the
 * payload. The payload is both the event name the action records and the value getContent returns
 * for the Resource interface.
 */
package com.apptimize;

/**
 * An action of a visual change, fired when its type of interaction happens on the view
 * (see {@link ViewTracker#fireClickActions()} and {@link ViewTracker#fireItemClickActions()}).
 */
public class Action implements Resource {
    private final String type;
    private final String payload;

    public Action(String type, String payload) {
        this.type = type;
        this.payload = payload;
    }

    public String getType() {
        return type;
    }

    /** The name of the event that the action records. */
    public String getPayload() {
        return payload;
    }

    @Override
    public Object getContent() {
        return payload;
    }
}
