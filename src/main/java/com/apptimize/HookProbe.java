/*
 * The public entry point, probe, calls echo, which stores its argument in the static field last.
 */
package com.apptimize;

/**
 * A method of the SDK itself that the hook self-test hooks and then calls.
 */
public class HookProbe {
    static String last;

    static void echo(String value) {
        last = value;
    }

    public static void probe(String value) {
        echo(value);
    }
}
