package com.apptimize;

/**
 * Marker argument of the ActivityLifecycleHandler constructor that ActivityStateTracker uses.
 */
final class ActivityStateTrackerToken {
}
