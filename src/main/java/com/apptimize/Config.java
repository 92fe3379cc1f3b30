package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A handler of a {@link TwoStageChain}: while the chain walks the model tree, it
 * holds the value it derives ({@link #convert}) from the innermost node of type A
 * entered so far, and gives the previous one back when the walk leaves that node.
 * A handler whose current value is {@link Boolean#FALSE} closes the branch: the
 * chain does not walk the children of the node.
 */
public abstract class Config<A, B> {
    private final Class<A> type;
    private final List<B> saved = new ArrayList<B>();
    private B payload;

    protected Config(Class<A> type, B initial) {
        this.type = type;
        this.payload = initial;
    }

    protected abstract B convert(A node);

    /** The value derived from the innermost node of type A the walk is in. */
    public B getPayload() {
        return payload;
    }

    void enter(Object node) {
        if (type.isInstance(node)) {
            saved.add(payload);
            payload = convert(type.cast(node));
        }
    }

    void leave(Object node) {
        if (type.isInstance(node) && !saved.isEmpty()) {
            payload = saved.remove(saved.size() - 1);
        }
    }

    boolean admits() {
        return !Boolean.FALSE.equals(payload);
    }
}
