package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metric record: when and how much, plus what the subclass adds.
 */
public abstract class BaseRecord {
    private static final String[] KEYS = {"", "", ""};

    private final long time;
    private final double amount;

    protected BaseRecord(final long time, final double amount) {
        this.time = time;
        this.amount = amount;
    }

    public long getTime() {
        return time;
    }

    public double getAmount() {
        return amount;
    }

    protected abstract void toJson(JSONObject json) throws JSONException;

    protected abstract String getEventName();

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(KEYS[0], getEventName());
        json.put(KEYS[1], time);
        json.put(KEYS[2], amount);
        toJson(json);
        return json;
    }
}
