/*
 * Describes an attribute whose value is a JSONArray, together with another attribute that
 * describes its elements. Its JSON form is the parent's object with one extra field, named from
 * the decoded table, holding the element's JSON produced under the same key. Using another
 * JsonArrayAttribute as the element therefore gives a nested description.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayAttribute extends Attribute<JSONArray> {
    private Attribute<?> element;
    /**
     * Two decoded entries: the type name passed to the parent and the field name for the element.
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
                        mask = 88;
                        break;
                    case 1:
                        mask = 111;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 100;
                        break;
                    default:
                        mask = 103;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * The element is stored as given and serialized again on every toJson call.
     */
    public JsonArrayAttribute(Attribute<?> element) {
        super(strings[0], JSONArray.class);
        this.element = element;
    }

    @Override
    public JSONObject toJson(String key) throws JSONException {
        JSONObject result = super.toJson(key);
        // The element receives the same key as this attribute.
        result.put(strings[1], this.element.toJson(key));
        return result;
    }
}
