/*
 * Reads the stored experiment state and wraps it in an Assignments whose variable maps, names and
 * outcomes are empty. Only the enrolled id set comes from the state.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Builds assignments from a stored state whose model is not a full response model:
 * no variables or outcomes, only the stored test ids.
 */
public final class AssignmentFactory {
    public static Assignments create(final SessionHost host, final ExecutionContext config) {
        final ExperimentState state = StateHolder.read(host, config);
        return new Assignments(state,
                new HashMap<String, VariableValue>(),
                new HashMap<String, VariableValue>(),
                new HashMap<String, Long>(),
                state == null ? new HashSet<Long>() : state.getActiveIds(),
                new HashSet<String>(),
                new ArrayList<Outcome>());
    }
}
