/*
 * Immutable list of resources, built from and written back to a flat JSON object. parse turns each
 * key and value into a ValueResource, with the value converted by JsonHelper. toJson goes the
 * other way, turning Map and List values back into JSON. The static helpers parse, serialize and
 * flatten lists of outcomes.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A change that a configuration applies: a set of named values (resources).
 */
public class Outcome implements Jsonable {
    private final List<Resource> resources;

    public Outcome(final List<Resource> resources) {
        // The list is copied and then wrapped, so later changes to the caller's list do not show
        // here and getResources cannot be modified.
        this.resources = Collections.unmodifiableList(new ArrayList<Resource>(resources));
    }

    public List<Resource> getResources() {
        return resources;
    }

    public static Outcome parse(final JSONObject json) throws JSONException {
        final List<Resource> resources = new ArrayList<Resource>();
        // Resource order follows the JSONObject's key iteration order.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            resources.add(new ValueResource(key, JsonHelper.convert(json.get(key))));
        }
        return new Outcome(resources);
    }

    public static List<Outcome> parseList(final JSONArray json) throws JSONException {
        final List<Outcome> outcomes = new ArrayList<Outcome>();
        for (int i = 0; i < json.length(); i++) {
            // getJSONObject throws JSONException when an element is not an object, which ends the
            // whole parse.
            outcomes.add(parse(json.getJSONObject(i)));
        }
        return outcomes;
    }

    public static JSONArray serializeAll(final List<Outcome> outcomes) throws JSONException {
        final JSONArray json = new JSONArray();
        for (Outcome outcome : outcomes) {
            json.put(outcome.toJson());
        }
        return json;
    }

    /**
     * All resources of the given outcomes, in order.
     */
    public static List<Resource> flatten(final List<Outcome> outcomes) {
        // Example: outcomes [r1, r2] and [r3] flatten to [r1, r2, r3].
        final List<Resource> all = new ArrayList<Resource>();
        for (Outcome outcome : outcomes) {
            all.addAll(outcome.getResources());
        }
        return all;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for (Resource resource : resources) {
            // Only ValueResources are written; any other kind of Resource is left out of the JSON.
            if (resource instanceof ValueResource) {
                final ValueResource value = (ValueResource) resource;
                // Map and List values become a JSONObject and a JSONArray through JsonHelper, and
                // other values go in unchanged. A key seen twice keeps its last value.
                json.put(value.getKey(), value.getValue() instanceof java.util.Map
                        ? JsonHelper.toJson((java.util.Map<?, ?>) value.getValue())
                        : value.getValue() instanceof List ? JsonHelper.toJson((List<?>) value.getValue()) : value.getValue());
            }
        }
        return json;
    }
}
