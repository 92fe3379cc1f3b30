/*
 * Searches a model walk for one test by id and stores the variant that its payload selects for the
 * given app key and user.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Finds the result of one test that the user falls into (as {@link VariantPicker} picks it);
 * the walk stops at the test.
 */
class ResultFinder extends BaseVisitor {
    final long testId;
    final String appKey;
    final String userId;
    final AtomicReference<Result> found;

    ResultFinder(ResponseModel owner, long testId, String appKey, String userId, AtomicReference<Result> found) {
        this.testId = testId;
        this.appKey = appKey;
        this.userId = userId;
        this.found = found;
    }

    @Override
    public boolean visitHeader(Payload payload) {
        // On a match the walk stops. If no header matches, found keeps whatever value the caller
        // put in it.
        if (payload.getId() == testId) {
            found.set(payload.select(appKey, userId));
            return false;
        }
        return true;
    }
}
