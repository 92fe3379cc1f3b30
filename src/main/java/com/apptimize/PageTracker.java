/*
 * Paging tracker tied to a view tracker registry when it is constructed.
 */
package com.apptimize;

/**
 * Tracker of the pages of a registry's paging view groups; the registry holds one.
 */
public class PageTracker {
    public PageTracker(ViewTrackerRegistry registry) {
    }
}
