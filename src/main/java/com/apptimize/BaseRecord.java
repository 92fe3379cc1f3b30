/*
 * Holds the time and amount given at construction as private finals with no getters here.
 * Subclasses write their own JSON and name their event.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metric record: when and how much, plus what the subclass adds.
 */
public abstract class BaseRecord {
    private final long time;
    private final double amount;

    protected BaseRecord(final long time, final double amount) {
        this.time = time;
        this.amount = amount;
    }

    protected abstract void toJson(JSONObject json) throws JSONException;

    protected abstract String getEventName();
}
