/*
 * Model visitor that appends one ExperimentRecord per visited header to a list the caller
 * supplies, pairing the header id with the header's JSON form.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;

/**
 * Collects each experiment of a model, with its id and definition, for the live session.
 */
class HandlerCollector extends BaseVisitor {
    final ResponseModel owner;
    final List<ExperimentRecord> records;

    HandlerCollector(ResponseModel owner, List<ExperimentRecord> records) {
        this.owner = owner;
        this.records = records;
    }

    @Override
    public boolean visitHeader(Payload header) {
        // A header whose JSON conversion fails is logged by id and skipped; the method returns
        // true whether or not a record was added.
        try {
            records.add(new ExperimentRecord(header.getId(), header.toJson()));
        } catch (JSONException e) {
            Logger.warn(HandlerCollector.class.getSimpleName(), String.valueOf(header.getId()), e);
        }
        return true;
    }
}
