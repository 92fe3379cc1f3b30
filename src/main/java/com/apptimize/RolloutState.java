/*
 * Rollout states, each with a persisted code and a coverage share.
 */
package com.apptimize;

/**
 * Staged-rollout states. The value is what the state file stores; the fraction is the share of app keys
 * (by hash) that a state covers.
 */
public enum RolloutState {
    /**
     * The codes are what gets persisted, so changing one breaks reading existing state files. Only
     * ENABLED covers every app key (fraction 1.0); the rest cover none.
     */
    NONE(0, 0.0),
    DEFAULT(1, 0.0),
    ENABLED(2, 1.0),
    EXCLUDED(3, 0.0),
    SUSPENDED(4, 0.0),
    RESTRICTED(5, 0.0);

    private final int value;
    private final double fraction;

    RolloutState(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    public int getValue() {
        return value;
    }

    public double getFraction() {
        return fraction;
    }
}
