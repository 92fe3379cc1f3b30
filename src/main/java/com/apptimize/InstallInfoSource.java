package com.apptimize;

/**
 * Result listener that notes when the last configuration model was accepted, then lets the engine go on.
 */
class InstallInfoSource implements EventResultListener {

    private final TimeProvider timeProvider;
    private volatile EvaluationTime acceptedAt = EvaluationTime.NONE;

    InstallInfoSource(TimeProvider timeProvider) {
        this.timeProvider = timeProvider;
    }

    @Override
    public void onAccepted(BaseModel event, Counters counters) {
        acceptedAt = timeProvider.getTime();
        counters.run();
    }

    @Override
    public void onRejected(BaseModel event, Counters counters) {
        counters.run();
    }
}
