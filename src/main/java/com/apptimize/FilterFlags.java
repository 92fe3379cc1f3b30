/*
 * Static switch shared across the SDK and read by MatcherNodeFilter.
 */
package com.apptimize;

/**
 * Opaque flag read by {@link MatcherNodeFilter}. It stays false.
 */
public final class FilterFlags {
    public static boolean singlePass;
}
