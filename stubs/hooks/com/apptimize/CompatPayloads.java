package com.apptimize;

/**
 * Stand-in: the embedded native hooking libraries (per ABI) are not part of this tree, so each
 * payload is empty and {@link HookRegistry} reports that no library fits this device.
 */
public class CompatPayloads {
    private static final String EMPTY = "";

    public static String arm() {
        return EMPTY;
    }

    public static String armExtended() {
        return EMPTY;
    }

    public static String x86() {
        return EMPTY;
    }

    public static String x86Extended() {
        return EMPTY;
    }
}
