/*
 * Enum whose isWritable check lets only DEFAULT properties be changed.
 */
package com.apptimize;

/**
 * How a view property takes part in visual changes.
 */
public enum Flags {
    /** Described to the editor and changeable. */
    DEFAULT,
    /** Described to the editor only. */
    READ_ONLY;

    public boolean isWritable() {
        return this != READ_ONLY;
    }
}
