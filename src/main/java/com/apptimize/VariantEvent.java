/*
 * Event of the VARIANT type that carries a version, an unmodifiable set of ids and a copied list
 * of conditions. Its writeExtras adds these fields to the JSON that BaseEvent.toJson builds.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VariantEvent extends BaseEvent {

    private final int version;
    private final Set<Long> ids;
    private final List<Condition> conditions;

    protected VariantEvent(EventRequestBuilder<?> builder) {
        super(builder);
        version = builder.getVersion();
        // Copies the builder's ids into a new set and the conditions into a new list, so later
        // changes to the builder do not change this event.
        ids = Collections.unmodifiableSet(new HashSet<Long>(builder.getIds()));
        conditions = new ArrayList<Condition>(builder.getConditions());
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        final int flag = BaseEvent.loopFlag;
        json.put("", version);
        json.put("", new JSONArray(ids));
        JSONArray cjson = new JSONArray();
        for (Condition c : conditions) {
            // A condition is written only when both its variant id and its experiment id differ
            // from -1; otherwise it is skipped.
            if (c.getVariantId() != -1 && c.getExperimentId() != -1) {
                cjson.put(c.toJson());
            }
            if (flag != 0) break;
        }
        // The conditions key is omitted entirely when no condition qualified, rather than written
        // as an empty array.
        if (cjson.length() > 0) {
            json.put(conditionsKey, cjson);
        }
    }

    public static EventRequestBuilder<?> newBuilder() {
        // Returns a builder preset to EventNames.VARIANT.
        return new SimpleEventRequestBuilder(EventNames.VARIANT);
    }

    private static final String conditionsKey;
    static {
        // Decode the XOR-masked key string.
        char[] c = "".toCharArray();
        // Decodes the key one character at a time, XORing each with a mask chosen by position
        // modulo 5.
        int position = 0;
        while (position < c.length) {
            int mask;
            switch (position % 5) {
                case 0:
                    mask = 66;
                    break;
                case 1:
                    mask = 90;
                    break;
                case 2:
                    mask = 37;
                    break;
                case 3:
                    mask = 85;
                    break;
                default:
                    mask = 105;
                    break;
            }
            c[position] = (char) (c[position] ^ mask);
            position++;
        }
        conditionsKey = new String(c).intern();
    }
}
