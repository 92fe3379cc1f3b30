/*
 * Adds Result-nesting tracking on top of current-payload tracking. enter and leave adjust a depth
 * counter, and getCurrent hides the payload while that depth is above zero.
 */
package com.apptimize;

/**
 * Gives the recorder the payload whose own entries the walk is in; none while the walk is
 * inside one of its results, whose entries are variant values and not defaults.
 */
public class RecorderFilter extends CurrentPayloadHandler {
    /**
     * Counts the Result nodes currently open. Every enter must be paired with a leave, or the
     * payload stays hidden.
     */
    private int resultDepth;

    public RecorderFilter() {
        super();
    }

    @Override
    void enter(final Object node) {
        super.enter(node);
        // Nested results keep the depth positive. For example, two nested results give a depth of
        // 2, and after one leave the payload is still hidden.
        if (node instanceof Result) {
            resultDepth++;
        }
    }

    @Override
    void leave(final Object node) {
        super.leave(node);
        if (node instanceof Result) {
            resultDepth--;
        }
    }

    @Override
    public Payload getCurrent() {
        return resultDepth > 0 ? null : super.getCurrent();
    }
}
