/*
 * Condition that holds a test id and a variant id; getTestId returns the id that the base class
 * stores as the experiment id.
 */
package com.apptimize;

/**
 * The test, variant and cycle a user is enrolled in at one moment; -1 marks an unknown value.
 * It is the experiment/variant pair that enrollment events carry.
 */
public class TestSnapshot extends Condition {

    public TestSnapshot(long testId, long variantId, long cycle) {
        super(testId, variantId);
    }

    public long getTestId() {
        return getExperimentId();
    }
}
