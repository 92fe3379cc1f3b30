package com.apptimize;

/**
 * Stand-in: the embedded native hooking libraries for pre-ART devices are not part of this tree,
 * so each payload is empty.
 */
public class LegacyPayloads {
    private static final String EMPTY = "";

    public static String arm() {
        return EMPTY;
    }

    public static String x86() {
        return EMPTY;
    }
}
