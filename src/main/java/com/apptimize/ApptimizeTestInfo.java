/*
 * Immutable record of one test assignment, filled entirely through the constructor and read back
 * through getters. Boxed fields such as testId and timesEvaluated may be null, while
 * enrolledVariantId and cycle are always present as primitives. participationTime carries two
 * facts at once: whether the user took part, and the moment they did.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the app may learn about one test the user is assigned to.
 */
public class ApptimizeTestInfo {

    private final String testName;
    private final String scopeId;
    private final String description;
    private final String enrolledVariantName;
    private final Long testId;
    private final Date testStartedDate;
    private final Date userEnrolledDate;
    /**
     * Epoch milliseconds, since getParticipationDate passes it to Date(long); null means no
     * participation in the current cycle.
     */
    private final Long participationTime;
    private final long enrolledVariantId;
    private final int cycle;
    private final Integer timesEvaluated;
    private final String userId;
    private final String appKey;

    public ApptimizeTestInfo(String testName, String scopeId, String description, String enrolledVariantName,
                             Long testId, Date testStartedDate, Date userEnrolledDate, Long participationTime,
                             long enrolledVariantId, int cycle, Integer timesEvaluated, String userId, String appKey) {
        this.testName = testName;
        this.scopeId = scopeId;
        this.description = description;
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.testStartedDate = testStartedDate;
        this.userEnrolledDate = userEnrolledDate;
        this.participationTime = participationTime;
        this.enrolledVariantId = enrolledVariantId;
        this.cycle = cycle;
        this.timesEvaluated = timesEvaluated;
        this.userId = userId;
        this.appKey = appKey;
    }

    public String getTestName() {
        return testName;
    }

    public String getScopeId() {
        return scopeId;
    }

    public String getDescription() {
        return description;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public Long getTestId() {
        return testId;
    }

    public Date getTestStartedDate() {
        return testStartedDate;
    }

    /**
     * The getter's name differs from its field: it returns userEnrolledDate.
     */
    public Date getTestEnrolledDate() {
        return userEnrolledDate;
    }

    public Date getParticipationDate() {
        // Builds a new Date on every call, and returns null exactly when userHasParticipated() is
        // false.
        return participationTime == null ? null : new Date(participationTime);
    }

    public long getEnrolledVariantId() {
        return enrolledVariantId;
    }

    public int getCycle() {
        return cycle;
    }

    public Integer getTimesEvaluated() {
        return timesEvaluated;
    }

    public String getUserId() {
        return userId;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * @return true if the user has taken part in the test's current cycle
     */
    public boolean userHasParticipated() {
        // For example, a participationTime of 0 still counts as participated; only null returns
        // false.
        return participationTime != null;
    }
}
