/*
 * Abstract configuration model whose getVersion is fixed to getPriority, so subclasses supply one
 * number that serves both purposes.
 */
package com.apptimize;

import java.util.List;

/**
 * A configuration model. Its version is its priority: a model replaces one of a lower value.
 */
public abstract class BaseModel {
    public abstract int getPriority();

    public abstract List<String> getRequiredKeys();

    public abstract List<TargetingCondition> getRules();

    public abstract List<TargetingCondition> getConditions();

    public abstract List<Outcome> collectOutcomes();

    public abstract List<Result> collectHandlers();

    public int getVersion() {
        return getPriority();
    }
}
