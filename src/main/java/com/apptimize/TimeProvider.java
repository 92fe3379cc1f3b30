/*
 * Supplies the evaluation time as System.currentTimeMillis, read again on every call.
 */
package com.apptimize;

/**
 * Gives the time at which contexts are evaluated: the current wall-clock time.
 */
public class TimeProvider {

    public EvaluationTime getTime() {
        return new EvaluationTime(System.currentTimeMillis());
    }
}
