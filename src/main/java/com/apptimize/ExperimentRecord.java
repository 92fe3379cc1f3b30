/*
 * Immutable pair of an experiment's id and its JSON definition, passed from the live session to
 * preview entries; the id may be null, so callers must handle a missing one.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * One experiment of a config model, as the live session reports it: its id (null when it has none)
 * and its definition.
 */
class ExperimentRecord {
    private final Long apptimizeId;
    private final JSONObject definition;

    ExperimentRecord(Long apptimizeId, JSONObject definition) {
        this.apptimizeId = apptimizeId;
        this.definition = definition;
    }

    Long getApptimizeId() {
        return apptimizeId;
    }

    JSONObject getDefinition() {
        return definition;
    }
}
