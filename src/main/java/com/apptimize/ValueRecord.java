/*
 * Record that adds a nullable integer value to the base record's time and amount. It overrides the
 * base hooks to serialise that value under one key from its string table and to name its event
 * with the other. The value is final and cannot change after construction.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueRecord extends BaseRecord {
    private final Integer value;


    public ValueRecord(long time, double amount, Integer value) {
        super(time, amount);
        this.value = value;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        // JSONObject.put with a null value removes the key rather than storing null, so a record
        // with a null value produces no entry for it.
        json.put(messages[1], value);
    }

    @Override
    protected String getEventName() {
        return messages[0];
    }

    public Integer getValue() {
        return value;
    }


    /**
     * Index 0 holds the event name and index 1 holds the JSON key.
     */
    private static final String[] messages;

    // Decodes the XOR-encoded string table.
    static {
        String[] strings = new String[2];
        for(int i = 0; i < strings.length; i++) {
            char[] characters = "".toCharArray();
            int length = characters.length;
            int shift = 0;

            while (length > shift) {
                char shiftCode;
                // Each character is XORed with one of five key values, chosen by its position
                // modulo 5; for example, position 5 reuses the first value.
                switch(shift % 5) {
                    case 0:
                        shiftCode = 0x1B;
                        break;
                    case 1:
                        shiftCode = 0x2E;
                        break;
                    case 2:
                        shiftCode = 0x5C;
                        break;
                    case 3:
                        shiftCode = 0x4A;
                        break;
                    default:
                        shiftCode = 0x1C;
                        break;
                }

                characters[shift] = (char)(characters[shift] ^ shiftCode);
                shift++;
            }

            // Interning makes equal strings share one instance.
            strings[i] = new String(characters).intern();
        }
        messages = strings;
    }
}
