/*
 * Walk handler keeping the current Result unchanged; getResult exposes it through the
 * ResultContext interface.
 */
package com.apptimize;

/**
 * Holds the result (variant) the walk is in.
 */
public class CurrentResultHandler extends WalkHandler<Result, Result> implements ResultContext {
    public CurrentResultHandler() {
        super(Result.class, null);
    }

    @Override
    protected Result convert(final Result result) {
        return result;
    }

    @Override
    public Result getResult() {
        return getCurrent();
    }
}
