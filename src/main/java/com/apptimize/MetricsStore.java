/*
 * Accumulates metric counts and sums between uploads, with every access made under the object's
 * lock. recordValue and addValue feed the per-metric maps and start the time window on the first
 * value. markUploaded clears everything, but only when the set it receives is the very set
 * currently held. After shutdown, no further values are recorded.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Metric aggregates since the last upload: per metric a count and a sum, the tests enrolled in,
 * the time window they cover, and the per-variant set last published by the engine.
 */
public class MetricsStore {

    private final long threshold;
    /**
     * Replaced wholesale by setVariants; markUploaded compares against it by reference.
     */
    private VariantSet variants = new VariantSet();
    private final Map<String, Long> counts = new HashMap<>();
    private final Map<String, Double> sums = new HashMap<>();
    private final Set<Long> enrolledTests = new HashSet<>();
    /**
     * Holds -1 when no value has been recorded since the last clear; otherwise it is the time of
     * the first value, in epoch milliseconds.
     */
    private long start = -1L;
    private boolean shutdown = false;

    /**
     * @param threshold the number of entries above which the metrics are uploaded at once
     */
    public MetricsStore(long threshold) {
        this.threshold = threshold;
    }

    public synchronized VariantSet getVariants() {
        return variants;
    }

    public synchronized void setVariants(VariantSet variants) {
        this.variants = variants;
    }

    public long getThreshold() {
        return threshold;
    }

    /**
     * Records one occurrence of the metric with the given value.
     */
    public synchronized void recordValue(String metricId, double value) {
        if (shutdown) {
            return;
        }
        Long count = counts.get(metricId);
        // Example: recording 2.0 and then 3.0 for "m" leaves a count of 2 and a sum of 5.0.
        counts.put(metricId, count == null ? 1L : count + 1L);
        addToSum(metricId, value);
    }

    /**
     * Adds the value to the metric's sum without counting an occurrence.
     */
    public synchronized void addValue(String metricId, double value) {
        if (shutdown) {
            return;
        }
        // Example: after recordValue("m", 2) and addValue("m", 1), the count is 1 and the sum is
        // 3.
        addToSum(metricId, value);
    }

    private void addToSum(String metricId, double value) {
        Double sum = sums.get(metricId);
        sums.put(metricId, sum == null ? value : sum + value);
        long now = System.currentTimeMillis();
        // Only the first value after a clear sets the start; later values leave it unchanged.
        if (start == -1L) {
            start = now;
        }
    }

    public synchronized void markEnrolled(long testId) {
        enrolledTests.add(testId);
    }

    public synchronized void update(long start, long end) {
        // Overwrites the window start whether or not any value has been recorded.
        this.start = start;
    }

    /**
     * Called once the given set has reached the server: drops the aggregates it covered.
     */
    public synchronized void markUploaded(VariantSet uploaded) {
        // Identity test: if setVariants replaced the set after this upload began, nothing is
        // cleared and the aggregates wait for the next upload.
        if (uploaded == variants) {
            counts.clear();
            sums.clear();
            enrolledTests.clear();
            start = -1L;
        }
    }

    public synchronized void shutdown() {
        shutdown = true;
    }
}
