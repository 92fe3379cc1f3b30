package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class EventRequestBuilder<T extends EventRequestBuilder<T>> extends EventBuilder<T, VariantEvent> {

    private int limit;
    private List<Condition> filters;
    private Set<Long> ids;

    public EventRequestBuilder(final EventNames owner) {
        super(owner);
    }

    public T setLimit(final int limit) {
        this.limit = limit;
        return self();
    }

    public T setIds(final Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setFilters(final List<Condition> filters) {
        this.filters = filters;
        return self();
    }

    @Override
    public VariantEvent build() {
        return new VariantEvent(this);
    }

}
