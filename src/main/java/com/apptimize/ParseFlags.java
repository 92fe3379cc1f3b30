/*
 * Holds one global, mutable loop flag that the parsers read.
 */
package com.apptimize;

/**
 * Loop flags of the parsers; 0 walks every element.
 */
public final class ParseFlags {
    public static int singlePass = 0;
}
