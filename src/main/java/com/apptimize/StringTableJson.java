/*
 * Builds a JSON object prefilled with four fixed integer entries whose keys come from a decoded
 * string table.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class StringTableJson extends JSONObject {

    /**
     * Index 2 is a log message rather than a key.
     */
    private static final String[] stringTable = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Entries are put in the order 0, 1, 3, 4. If a put throws, the error is logged and the object
     * keeps only the entries added before it.
     */
    StringTableJson() {
        try {
            put(stringTable[0], 0);
            put(stringTable[1], 16);
            put(stringTable[3], 48);
            put(stringTable[4], 80);
        } catch (JSONException e) {
            Logger.log(LogCategory.GENERAL, stringTable[2], e);
        }
    }

    // XOR each character with a key that repeats every five characters
    private static String decode(String encoded) {
        // Each character is XORed with a key chosen by its position modulo 5, so index 7 uses 79.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
