package com.apptimize;

import java.util.Collections;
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

    public int getPriority() {
        return limit;
    }

    public Set<Long> getIds() {
        return ids != null ? ids : Collections.<Long>emptySet();
    }

    public List<Condition> getConditions() {
        return filters != null ? filters : Collections.<Condition>emptyList();
    }

    @Override
    public VariantEvent build() {
        return new VariantEvent(this);
    }

}
