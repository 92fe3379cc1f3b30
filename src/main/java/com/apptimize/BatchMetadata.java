/*
 * An event built only through BatchMetadataBuilder. It copies the builder's three times when
 * constructed and writes them into the JSON under the three keys of its table, in the order
 * server, first, last.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marker event written when an uploaded batch is acknowledged: the server clock
 * and the times of the first and last uploaded events.
 */
class BatchMetadata extends BaseEvent {
    private final long serverTime;
    private final long firstTime;
    private final long lastTime;

    protected BatchMetadata(BatchMetadataBuilder builder) {
        super(builder);
        // Values are copied at construction, so changing the builder afterwards does not alter an
        // event already built.
        serverTime = builder.getServerTime();
        firstTime = builder.getFirstTime();
        lastTime = builder.getLastTime();
    }

    /**
     * Every instance made through create is owned by EventNames.REPORT.
     */
    public static BatchMetadataBuilder create() {
        return new BatchMetadataBuilder(EventNames.REPORT);
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        json.put(keys[0], serverTime);
        json.put(keys[1], firstTime);
        json.put(keys[2], lastTime);
    }

    private static final String[] keys = {"", "", ""};
}
