package com.apptimize;

/**
 * An action of a visual change, fired when its type of interaction happens on the view
 * (see {@link ViewTracker#onResume()} and {@link ViewTracker#refresh()}).
 */
public class Action implements Resource {
    private final String type;
    private final Object payload;

    public Action(String type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public String getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public Object a() {
        return payload;
    }
}
