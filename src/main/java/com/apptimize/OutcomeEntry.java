/*
 * Model entry for an outcome: it writes the kind and the outcome under the same keys that
 * ModelEntry.parse reads, so toJson output parses back into an OutcomeEntry.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry that carries an outcome.
 */
public class OutcomeEntry extends ModelEntry {
    private final Outcome outcome;

    public OutcomeEntry(final Outcome outcome) {
        this.outcome = outcome;
    }

    public Outcome getOutcome() {
        return outcome;
    }

    @Override
    public void collectStyles(final List styles) {
        // Adds the single outcome to the caller's raw list without a type check.
        styles.add(outcome);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(KEYS[0], OUTCOME);
        json.put(KEYS[1], outcome.toJson());
        return json;
    }
}
