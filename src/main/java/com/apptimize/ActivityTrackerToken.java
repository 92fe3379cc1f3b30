package com.apptimize;

/**
 * Marker argument of the constructors that ActivityTracker uses for its helpers.
 */
final class ActivityTrackerToken {
}
