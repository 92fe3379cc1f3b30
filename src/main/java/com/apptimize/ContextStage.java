/*
 * Walk handler that keeps the current Payload and answers PayloadStatus by evaluating it against a
 * fixed EvaluationContext, afresh on every query.
 */
package com.apptimize;

/**
 * Evaluates the payload the walk is in against the evaluation context.
 * Its conditions hold, cannot be decided now (undecided), or the test has ended (complete).
 */
public class ContextStage extends WalkHandler<Payload, Payload> implements PayloadStatus {
    private final EvaluationContext context;

    public ContextStage(final EvaluationContext context) {
        super(Payload.class, null);
        this.context = context;
    }

    @Override
    protected Payload convert(final Payload payload) {
        return payload;
    }

    public EvaluationContext getContext() {
        return context;
    }

    public Boolean evaluate() {
        final Payload payload = getCurrent();
        // No current payload counts as TRUE. Otherwise payload.evaluate may give TRUE, FALSE or
        // null, and null is the case that isUndecided reports.
        return payload == null ? Boolean.TRUE : payload.evaluate(context);
    }

    public boolean matches() {
        return Boolean.TRUE.equals(evaluate());
    }

    @Override
    public boolean conditionsHold() {
        return Boolean.TRUE.equals(evaluate());
    }

    @Override
    public boolean isUndecided() {
        return evaluate() == null;
    }

    @Override
    public boolean isComplete() {
        final Payload payload = getCurrent();
        // Without a current payload this is false, whereas evaluate treats the same case as TRUE.
        return payload != null && payload.isComplete();
    }
}
