/*
 * Visitor built from two stages bound to this chain: the first pairs an EnterStage with the
 * supplied visitor, the second pairs a ChildrenStage with a LeaveStage.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class TwoStageChain extends Stage {
    List<WalkHandler<?, ?>> handlers = new ArrayList<>();
    public TwoStageChain(final ModelVisitor visitor) {
        super(null, null);
        first = new Stage(new EnterStage(this), visitor);
        second = new Stage(new ChildrenStage(this), new LeaveStage(this));
    }

    /**
     * Returns this so calls can be chained.
     */
    public TwoStageChain addHandler(final WalkHandler<?, ?> handler) {
        handlers.add(handler);
        return this;
    }
}
