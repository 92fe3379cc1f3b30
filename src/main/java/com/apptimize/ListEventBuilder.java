/*
 * Builder for ListEvent that adds a list of Rule items to the base fields; build passes the
 * builder itself to the ListEvent constructor.
 */
package com.apptimize;

import java.util.List;

public abstract class ListEventBuilder<T extends ListEventBuilder<T>> extends EventBuilder<T, ListEvent> {

    private List<Rule> items;

    public ListEventBuilder(EventNames owner) {
        super(owner);
    }

    public T setItems(List<Rule> items) {
        // Stores the caller's list reference, so later changes to that list are seen by build.
        this.items = items;
        return self();
    }

    public List<Rule> getItems() {
        return items;
    }

    @Override
    public ListEvent build() {
        return new ListEvent(this);
    }

}
