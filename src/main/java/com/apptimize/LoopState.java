/*
 * Holds a single mutable static boolean that other classes read; nothing here sets it.
 */
package com.apptimize;

/**
 * Opaque flag read by loops in {@link ConditionGroup}. It stays false.
 */
public final class LoopState {
    public static boolean flag;
}
