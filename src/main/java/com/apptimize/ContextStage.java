package com.apptimize;

/**
 * Evaluates the payload the walk is in against the evaluation context.
 * Loaded: its conditions hold; cached: they cannot be decided now; complete: the test has ended.
 */
public class ContextStage extends WalkHandler<Payload, Payload> implements StyleRepository {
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
        return payload == null ? Boolean.TRUE : payload.evaluate(context);
    }

    public boolean matches() {
        return Boolean.TRUE.equals(evaluate());
    }

    @Override
    public boolean isLoaded() {
        return Boolean.TRUE.equals(evaluate());
    }

    @Override
    public boolean isCached() {
        return evaluate() == null;
    }

    @Override
    public boolean isComplete() {
        final Payload payload = getCurrent();
        return payload != null && payload.isComplete();
    }
}
