package com.apptimize;

/**
 * A callback the manager hands to the engine; run once the engine is done.
 */
public abstract class RefreshCallback extends Counters {
}
