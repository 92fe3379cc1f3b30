/*
 * Describes an attribute whose value is a JSONObject with named member attributes. toJson starts
 * from the parent's object and builds a child object that maps each member name to that member's
 * JSON, produced under the same key. It stores the child under a field named from the decoded
 * table. Members are visited in HashMap order.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectAttribute extends Attribute<JSONObject> {
    private Map<String, Attribute<?>> attributes = new HashMap<>();
    /**
     * Two decoded entries: the type name passed to the parent and the field name for the members
     * object.
     */
    private static final String[] strings;

    static {
        // Decodes the string table: each character is XORed with a key that repeats every five characters.
        String[] encoded = new String[] {"", ""};
        String[] decoded = new String[2];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 64;
                        break;
                    case 1:
                        mask = 102;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 115;
                        break;
                    default:
                        mask = 66;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    JsonObjectAttribute(Map<String, Attribute<?>> attributes) {
        super(strings[0], JSONObject.class);
        // Copies the map, so later changes to the caller's map do not alter this attribute; a null
        // map throws.
        this.attributes = new HashMap(attributes);
    }

    @Override
    protected JSONObject toJson(String key) throws JSONException {
        int flag = Attribute.flag;
        JSONObject value = super.toJson(key);
        JSONObject objectValue = new JSONObject();
        for (Map.Entry<String, Attribute<?>> entry : this.attributes.entrySet()) {
            // Each member is serialized with the key passed to this call.
            objectValue.put(entry.getKey(), entry.getValue().toJson(key));
            if (flag != 0) {
                int count = Counters.flag;
                count++;
                Counters.flag = count;
                break;
            }
        }
        // An empty member map still writes an empty object under this field.
        value.put(strings[1], objectValue);
        return value;
    }
}
