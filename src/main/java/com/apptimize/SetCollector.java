/*
 * Accumulates, across collect calls, the set of names that conditions report for one fixed
 * evaluation context.
 */
package com.apptimize;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Collects the list URLs that conditions refer to under one evaluation context.
 */
class SetCollector {
    final EvaluationContext context;
    private final Set<String> names = new HashSet<String>();

    SetCollector(EvaluationContext context) {
        this.context = context;
    }

    void collect(Collection<TargetingCondition> conditions) {
        for (TargetingCondition condition : conditions) {
            // Null conditions are skipped, and the HashSet collapses duplicate names.
            if (condition != null) {
                names.addAll(condition.getNames(context));
            }
        }
    }

    static Set<String> namesOf(SetCollector collector) {
        // Returns the live set, not a copy.
        return collector.names;
    }
}
