/*
 * Immutable value type compared by time alone; equal times give equal hashes, using the same
 * formula as Long's hash.
 */
package com.apptimize;

/**
 * The time at which a context is evaluated, in milliseconds since the epoch.
 * {@link #NONE} stands for "no time known".
 */
public final class EvaluationTime {
    public static final EvaluationTime NONE = new EvaluationTime(-1L);

    private final long time;

    public EvaluationTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public boolean isNone() {
        // Any negative time counts as none, but only -1 equals NONE: new
        // EvaluationTime(-5).isNone() is true, yet it does not equal NONE.
        return time < 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EvaluationTime && ((EvaluationTime) o).time == time;
    }

    @Override
    public int hashCode() {
        return (int) (time ^ (time >>> 32));
    }

    @Override
    public String toString() {
        return Long.toString(time);
    }
}
