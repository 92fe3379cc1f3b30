package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Finds the result of one test in a model; the walk stops once it is found.
 */
class ResultFinder extends BaseVisitor {
    final long testId;
    final AtomicReference<Result> found;

    ResultFinder(ResponseModel owner, long testId, AtomicReference<Result> found) {
        this.testId = testId;
        this.found = found;
    }

    @Override
    public boolean visitVariant(Result result) {
        if (result.getTestId() == testId) {
            found.set(result);
            return false;
        }
        return true;
    }
}
