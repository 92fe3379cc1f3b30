/*
 * Immutable snapshot of one evaluation. The constructor copies each collection into an
 * unmodifiable view, so later changes by the caller do not leak in. getAllVariables() merges
 * constants with variables on request. getResults() resolves test ids to results through the
 * stored ResponseModel. diff() compares two snapshots by their id sets and reports the tests that
 * were left and the tests that were joined.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The outcome of evaluating one configuration: the variables, constants, the test behind each
 * variable, the enrolled test ids and names, and the outcomes.
 */
public class Assignments {
    private final ExperimentState state;
    private final Map<String, VariableValue> variables;
    private final Map<String, VariableValue> constants;
    private final Map<String, Long> testIdsByVariable;
    private final Set<Long> enrolledIds;
    private final Set<String> names;
    private final List<Outcome> outcomes;

    public Assignments(final ExperimentState state,
                       final Map<String, VariableValue> variables,
                       final Map<String, VariableValue> constants,
                       final Map<String, Long> testIdsByVariable,
                       final Set<Long> enrolledIds,
                       final Set<String> names,
                       final List<Outcome> outcomes) {
        this.state = state;
        // Copies before wrapping; a null collection argument makes the HashMap or HashSet copy
        // throw NullPointerException.
        this.variables = Collections.unmodifiableMap(new HashMap<String, VariableValue>(variables));
        this.constants = Collections.unmodifiableMap(new HashMap<String, VariableValue>(constants));
        this.testIdsByVariable = Collections.unmodifiableMap(new HashMap<String, Long>(testIdsByVariable));
        this.enrolledIds = Collections.unmodifiableSet(new HashSet<Long>(enrolledIds));
        this.names = Collections.unmodifiableSet(new HashSet<String>(names));
        this.outcomes = Collections.unmodifiableList(new ArrayList<Outcome>(outcomes));
    }

    public ExperimentState getState() {
        return state;
    }

    public Set<Long> getIds() {
        return enrolledIds;
    }

    public Set<String> getNames() {
        return names;
    }

    public Map<String, Long> getTestIdsByVariable() {
        return testIdsByVariable;
    }

    public Map<String, VariableValue> getActiveVariables() {
        return variables;
    }

    /**
     * The constants, with the variables of the enrolled tests over them.
     */
    public Map<String, VariableValue> getAllVariables() {
        final Map<String, VariableValue> all = new HashMap<String, VariableValue>(constants);
        // Variables go in last and override constants of the same name: constant x=1 with variable
        // x=2 gives x=2.
        all.putAll(variables);
        return Collections.unmodifiableMap(all);
    }

    public List<Outcome> getOutcomes() {
        return outcomes;
    }

    /**
     * The results that the user falls into of the given test ids that the stored model knows.
     */
    public List<Result> getResults(final Set<Long> ids, final String appKey, final String userId) {
        final List<Result> results = new ArrayList<Result>();
        // Any other model type, or no state at all, yields an empty list rather than an error.
        if (state == null || !(state.getModel() instanceof ResponseModel)) {
            return results;
        }
        final ResponseModel model = (ResponseModel) state.getModel();
        for (Long id : ids) {
            // Ids for which the model finds no result are skipped silently.
            final Result result = model.findResult(id, appKey, userId);
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }

    /**
     * Tells the callback which tests were left and which were joined between two assignments.
     */
    public static void diff(final Assignments oldValue, final Assignments newValue, final String appKey, final String userId,
                            final DiffCallback callback) {
        // A null snapshot counts as one with no tests, so diff(null, a) reports every test of a as
        // joined.
        final Set<Long> oldIds = oldValue == null ? Collections.<Long>emptySet() : oldValue.getIds();
        final Set<Long> newIds = newValue == null ? Collections.<Long>emptySet() : newValue.getIds();
        // For old {1,2} and new {2,3}, left is {1} and joined is {3}; test 2 is reported in
        // neither.
        final Set<Long> left = new HashSet<Long>(oldIds);
        left.removeAll(newIds);
        final Set<Long> joined = new HashSet<Long>(newIds);
        joined.removeAll(oldIds);
        if (oldValue != null) {
            // Left tests are resolved against the old snapshot's model, which still knows them.
            // All unenrolled callbacks fire before any enrolled one.
            for (Result result : oldValue.getResults(left, appKey, userId)) {
                callback.onUnenrolled(result);
            }
        }
        if (newValue != null) {
            for (Result result : newValue.getResults(joined, appKey, userId)) {
                callback.onEnrolled(result);
            }
        }
    }
}
