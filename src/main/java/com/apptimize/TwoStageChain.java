package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class TwoStageChain extends Stage {
    List<Config<?, ?>> handlers = new ArrayList<>();
    public TwoStageChain(final Binding binding) {
        super(null, null);
        first = new Stage(new SourceStage(this), binding);
        second = new Stage(new ComponentApplier(this), new FilterStage(this));
    }

    public TwoStageChain addHandler(final Config<?, ?> handler) {
        handlers.add(handler);
        return this;
    }
}
