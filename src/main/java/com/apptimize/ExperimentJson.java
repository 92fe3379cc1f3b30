/*
 * Builds one JSON entry for a preview batch from an event reporter, an experiment record and an
 * evaluation context. The constructor writes all six fields and copies the context's attributes
 * and flags into new nested objects.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry of a preview batch: an experiment of a pushed config, with the app, the user and the
 * evaluation context it was collected under.
 */
class ExperimentJson extends JSONObject {
    ExperimentJson(EventReporter reporter, Long apptimizeId, ExperimentRecord record, EvaluationContext ec) throws JSONException {
        put(keys[0], reporter.appKey);
        put(keys[1], reporter.userId);
        put(keys[2], apptimizeId);
        put(keys[3], record.getDefinition());
        put(keys[4], new JSONObject(ec.getAttributes()));
        put(keys[5], new JSONObject(ec.getFlags()));
    }

    private static final String[] keys = {"", "", "", "", "", ""};
}
