/*
 * Immutable snapshot of one stored configuration that round-trips through JSON. getValues writes
 * every field under the KEYS slots, and fromJson reads them back, parsing the model with the given
 * execution context. Changing the tracked ids goes through withActiveIds, which builds a new
 * instance instead of mutating this one, so shared snapshots stay stable.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored configuration: the model, who it was fetched for, when, and the tracked test ids.
 */
public class ExperimentState {
    private static final String[] KEYS = {"", "", "", "", "", "", "", ""};

    private final String apiKey;
    private final String appId;
    private final String sessionId;
    private final long lastUpdateTime;
    private final BaseModel model;
    private final Set<Long> activeIds;
    private final String deviceId;
    private final boolean fresh;

    public ExperimentState(final String apiKey, final String appId, final String sessionId, final long lastUpdateTime,
                           final BaseModel model, final Set<Long> activeIds, final String deviceId, final boolean fresh) {
        this.apiKey = apiKey;
        this.appId = appId;
        this.sessionId = sessionId;
        this.lastUpdateTime = lastUpdateTime;
        this.model = model;
        // Copies the ids into an unmodifiable set, so later changes to the caller's set never
        // reach this state; a null argument becomes an empty set.
        this.activeIds = Collections.unmodifiableSet(activeIds == null ? new HashSet<Long>() : new HashSet<Long>(activeIds));
        this.deviceId = deviceId;
        this.fresh = fresh;
    }

    public BaseModel getModel() {
        return model;
    }

    public String getAppId() {
        return appId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Boxes the primitive time, so the result is never null.
     */
    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public Set<Long> getActiveIds() {
        return activeIds;
    }

    /**
     * Keeps every other field, including model and fresh, and copies the given ids through the
     * constructor; null yields an empty set.
     */
    public ExperimentState withActiveIds(final Set<Long> ids) {
        return new ExperimentState(apiKey, appId, sessionId, lastUpdateTime, model, ids, deviceId, fresh);
    }

    public JSONObject getValues() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(KEYS[0], apiKey);
        json.put(KEYS[1], appId);
        json.put(KEYS[2], sessionId);
        json.put(KEYS[3], lastUpdateTime);
        // Only a ResponseModel is serialised here, so any other model, or none, leaves this slot
        // out, and fromJson later restores a null model.
        if (model instanceof ResponseModel) {
            json.put(KEYS[4], ((ResponseModel) model).toJson());
        }
        final JSONArray ids = new JSONArray();
        for (Long id : activeIds) {
            ids.put(id.longValue());
        }
        json.put(KEYS[5], ids);
        json.put(KEYS[6], deviceId);
        json.put(KEYS[7], fresh);
        return json;
    }

    /**
     * Missing fields fall back: strings to null, the time to 0, fresh to false, the ids to an
     * empty set and the model to null.
     */
    public static ExperimentState fromJson(final JSONObject json, final ExecutionContext config) throws JSONException {
        final JSONObject modelJson = json.optJSONObject(KEYS[4]);
        final BaseModel model = modelJson == null ? null : ResponseModel.parse(modelJson, config);
        final Set<Long> ids = new HashSet<Long>();
        final JSONArray idsJson = json.optJSONArray(KEYS[5]);
        if (idsJson != null) {
            for (int i = 0; i < idsJson.length(); i++) {
                ids.add(idsJson.getLong(i));
            }
        }
        return new ExperimentState(json.optString(KEYS[0], null), json.optString(KEYS[1], null),
                json.optString(KEYS[2], null), json.optLong(KEYS[3]), model, ids,
                json.optString(KEYS[6], null), json.optBoolean(KEYS[7]));
    }
}
