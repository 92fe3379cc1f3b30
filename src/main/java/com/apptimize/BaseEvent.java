/*
 * Immutable base for events built from an EventBuilder, with static helpers that read single
 * fields back out of JSON. toJson writes the timing, count, flags, properties and type label, plus
 * the description when it is non-empty, and then calls the subclass's writeExtras. toSummaryJson
 * writes only the type label followed by addExtras, which by default calls writeExtras.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEvent {

    public final EventNames type;
    private final Map<String, Object> properties;

    public final long startTime;
    private final long endTime;
    private final long elapsedTime;
    private final long count;
    private final long flags;
    public final String description;

    protected BaseEvent(EventBuilder<?, ?> builder) {
        type = builder.getType();
        description = builder.getDescription();
        startTime = builder.getStartTime();
        endTime = builder.getEndTime();
        elapsedTime = builder.getElapsedTime();
        count = builder.getCount();
        flags = builder.getFlags();
        // The builder's properties are copied into a new HashMap and wrapped as unmodifiable, so
        // later changes to the builder do not reach the event.
        properties = Collections.unmodifiableMap(new HashMap<String, Object>(builder.getProperties()));
    }

    /**
     * getLong throws JSONException when the key is missing or not numeric.
     */
    static long readStartTime(JSONObject json) throws JSONException {
        return json.getLong(keys[3]);
    }

    public static long readEndTime(JSONObject json) throws JSONException {
        return json.getLong(keys[4]);
    }

    /**
     * Returns a new, empty, mutable map when the key is absent or its value is not a JSON object.
     */
    static Map<String, Object> readProperties(JSONObject json) {
        JSONObject jsonProp = json.optJSONObject(keys[13]);
        if (jsonProp != null) {
            return JsonMaps.toMap(jsonProp);
        } else {
            return new HashMap();
        }
    }

    /**
     * optString returns an empty string for a missing key, and that case is mapped to null.
     */
    public static String readDescription(JSONObject json) {
        String desc = json.optString(keys[2]);
        if (desc != null && desc.length() == 0) {
            return null;
        } else {
            return desc;
        }
    }

    /**
     * Changes each JSONObject in place by removing the same key.
     */
    public static void removeKeyFromAll(List<JSONObject> events) {
        final int flag = BaseEvent.loopFlag;
        for (JSONObject json : events) {
            json.remove(keys[0]);
            if (flag != 0) break;
        }
    }

    public static int loopFlag;

    private static final String[] keys;
    private static final String className;
    static {
        // Decode the XOR-masked key strings.
        final String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // Same per-character XOR loop as elsewhere, with this class's own five masks.
        final String[] _s = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] c = encoded[index].toCharArray();
            int position = 0;
            while (position < c.length) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 62;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 98;
                        break;
                    case 3:
                        mask = 45;
                        break;
                    default:
                        mask = 103;
                        break;
                }
                c[position] = (char) (c[position] ^ mask);
                position++;
            }
            _s[index] = new String(c).intern();
        }
        keys = _s;
        className = BaseEvent.class.getSimpleName();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject data = new JSONObject();
        data.put(keys[8], startTime);
        data.put(keys[12], endTime);
        data.put(keys[6], elapsedTime);
        data.put(keys[11], count);
        data.put(keys[10], flags);
        data.put(keys[7], new JSONObject(properties));
        data.put(keys[5], type.getLabel());
        // An empty or null description is left out rather than written as an empty string.
        if(description != null && description.length() > 0) {
            data.put(keys[9], description);
        }
        // Subclass fields are written last, so any key they share with the base fields replaces
        // the base value.
        writeExtras(data);
        return data;
    }

    public JSONObject toSummaryJson() throws JSONException {
        JSONObject data = new JSONObject();
        data.put(keys[1], type.getLabel());
        addExtras(data);
        return data;
    }

    protected abstract void writeExtras(JSONObject json) throws JSONException;

    /**
     * Subclasses may override this to give the summary fewer or different extras than the full
     * form.
     */
    protected void addExtras(JSONObject json) throws JSONException {
        writeExtras(json);
    }
}
