/*
 * Records, through the TimeProvider, when the engine last accepted a configuration model. After
 * either outcome it hands control on to next, so the listener never halts the chain.
 */
package com.apptimize;

/**
 * Result listener that notes when the last configuration model was accepted, then lets the engine go on.
 */
class AcceptanceTimeListener implements EventResultListener {

    private final TimeProvider timeProvider;
    private volatile EvaluationTime acceptedAt = EvaluationTime.NONE;

    AcceptanceTimeListener(TimeProvider timeProvider) {
        this.timeProvider = timeProvider;
    }

    @Override
    public void onAccepted(BaseModel model, Counters next) {
        acceptedAt = timeProvider.getTime();
        next.run();
    }

    @Override
    public void onRejected(BaseModel model, Counters next) {
        next.run();
    }
}
