/*
 * Each constant's constructor index selects its entry in both tables, so the indexes must stay
 * within zero to four and follow the order of the table entries.
 */
package com.apptimize;

/**
 * Source of a recorded event. Each source has a key (its name on the wire) and the prefix of the
 * metric names recorded for it. Both come from the string table below (entries kept empty).
 */
public enum EventData {
    CUSTOM(0),
    INTERNAL(1),
    SYSTEM(2),
    INTERACTION(3),
    SCREEN(4);

    private static final String[] keys = {"", "", "", "", ""};
    private static final String[] prefixes = {"", "", "", "", ""};

    private final int index;

    EventData(int index) {
        this.index = index;
    }

    public String getKey() {
        return keys[index];
    }

    public String getV3Prefix() {
        return prefixes[index];
    }
}
