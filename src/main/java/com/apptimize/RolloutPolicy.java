/*
 * Immutable value holding two independent flags fixed at construction. Nothing in the class links
 * them, so each getter returns its flag as given.
 */
package com.apptimize;

/**
 * The rollout policy given at setup: whether it overrides the staged rollout, and whether it enables it.
 */
public class RolloutPolicy {

    private final boolean overridden;
    private final boolean enabled;

    public RolloutPolicy(boolean overridden, boolean enabled) {
        this.overridden = overridden;
        this.enabled = enabled;
    }

    public boolean isOverridden() {
        return overridden;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
