/*
 * Three maps keyed by test id share one lock through synchronized methods. update adds
 * first-assignment times for the assigned ids and then trims all three maps to those ids. enroll
 * records the cycle and stamps a participation time only when the cycle changes. Callers read a
 * copy of the assignment times or a single participation time.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps, per test id, when the user was first assigned to it, the cycle the user last took part in,
 * and when that was.
 */
public class EnrollmentStore {

    private final Map<Long, Long> enrollmentTimes = new HashMap<>();
    private final Map<Long, Integer> cycles = new HashMap<>();
    private final Map<Long, Long> participationTimes = new HashMap<>();

    /**
     * Records the tests of the given assignments; tests no longer assigned are forgotten.
     */
    public synchronized void update(Assignments assignments) {
        Set<Long> ids = assignments.getIds();
        long now = System.currentTimeMillis();
        for (Long id : ids) {
            if (!enrollmentTimes.containsKey(id)) {
                enrollmentTimes.put(id, now);
            }
        }
        // Trimming runs after the additions, so a test that is no longer assigned loses all three
        // entries, including any cycle that enroll set.
        enrollmentTimes.keySet().retainAll(ids);
        cycles.keySet().retainAll(ids);
        participationTimes.keySet().retainAll(ids);
    }

    /**
     * Marks the user as taking part in the given cycle of the test.
     * @return true if this is a new participation (a first one, or one in another cycle)
     */
    public synchronized boolean enroll(long testId, int cycle) {
        // put returns the old cycle, so storing and comparing need only one lookup; for example,
        // enroll(7, 2) called twice returns true and then false, and a later enroll(7, 3) returns
        // true and resets the participation time.
        Integer previous = cycles.put(testId, cycle);
        if (!enrollmentTimes.containsKey(testId)) {
            enrollmentTimes.put(testId, System.currentTimeMillis());
        }
        // previous is unboxed only after the null check, so the cycles are compared by value.
        if (previous != null && previous == cycle) {
            return false;
        }
        participationTimes.put(testId, System.currentTimeMillis());
        return true;
    }

    public synchronized Map<Long, Long> getEnrollmentTimes() {
        // Returns a copy, so callers can neither see nor cause later changes under the lock.
        return new HashMap<>(enrollmentTimes);
    }

    /**
     * @return the time the user took part in the test's current cycle, or null if the user hasn't
     */
    public synchronized Long getEnrollmentTime(long testId) {
        return participationTimes.get(testId);
    }
}
