/*
 * Keeps a stack of derived values alongside a tree walk. enter pushes the current value and
 * replaces it with one converted from the node. leave pops the previous value back. admits tells
 * whether the current value lets the walk go down into children. Nodes that are not of type A
 * leave the value untouched, so calls to enter and leave must pair up on the same nodes.
 */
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
public abstract class WalkHandler<A, B> {
    private final Class<A> type;
    private final List<B> saved = new ArrayList<B>();
    private B current;

    protected WalkHandler(Class<A> type, B initial) {
        this.type = type;
        this.current = initial;
    }

    protected abstract B convert(A node);

    /** The value derived from the innermost node of type A the walk is in. */
    public B getCurrent() {
        return current;
    }

    void enter(Object node) {
        if (type.isInstance(node)) {
            saved.add(current);
            current = convert(type.cast(node));
        }
    }

    void leave(Object node) {
        // With the emptiness check, an unmatched leave does nothing instead of throwing.
        if (type.isInstance(node) && !saved.isEmpty()) {
            current = saved.remove(saved.size() - 1);
        }
    }

    boolean admits() {
        // Only the boxed FALSE blocks the walk; null and any other value let it go on.
        return !Boolean.FALSE.equals(current);
    }
}
