/*
 * Visitor that, for each header passing the optional pre-filter, adds to keys every name that the
 * header's non-null conditions report for the current stage's context.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the names (list URLs) that the conditions of the tracked payloads refer to in the context.
 */
public class KeyCollector extends BaseVisitor {
    PreFilter preFilter;
    ContextStage stage;
    final Set<String> keys = new HashSet<String>();

    @Override
    public boolean visitHeader(final Payload header) {
        // A null preFilter lets every header through. stage must be set before visiting, because
        // it is dereferenced for each non-null condition.
        if (preFilter == null || preFilter.passes()) {
            for (TargetingCondition condition : header.getConditions()) {
                if (condition != null) {
                    keys.addAll(condition.getNames(stage.getContext()));
                }
            }
        }
        return true;
    }
}
