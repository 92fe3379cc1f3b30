/*
 * Builds a VariantEvent from a version, a set of ids and a list of conditions. The
 * self-referencing type T makes each setter return self(), so chained calls keep the concrete
 * subclass type. build() hands this builder to VariantEvent, and the getters return empty
 * collections in place of unset ones, so they never return null.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class EventRequestBuilder<T extends EventRequestBuilder<T>> extends EventBuilder<T, VariantEvent> {

    /**
     * Stays 0 until setVersion is called.
     */
    private int version;
    private List<Condition> conditions;
    private Set<Long> ids;

    public EventRequestBuilder(final EventNames owner) {
        super(owner);
    }

    public T setVersion(final int version) {
        this.version = version;
        return self();
    }

    /**
     * Stores the caller's set reference as given, without copying it.
     */
    public T setIds(final Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setConditions(final List<Condition> conditions) {
        this.conditions = conditions;
        return self();
    }

    public int getVersion() {
        return version;
    }

    public Set<Long> getIds() {
        return ids != null ? ids : Collections.<Long>emptySet();
    }

    public List<Condition> getConditions() {
        return conditions != null ? conditions : Collections.<Condition>emptyList();
    }

    @Override
    public VariantEvent build() {
        return new VariantEvent(this);
    }

}
