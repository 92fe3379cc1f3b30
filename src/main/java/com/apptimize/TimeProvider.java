package com.apptimize;

/**
 * Gives the time at which contexts are evaluated: the current wall-clock time.
 */
public class TimeProvider {

    public Defaults getTime() {
        return new Defaults(System.currentTimeMillis());
    }
}
