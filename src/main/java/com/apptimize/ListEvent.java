/*
 * Event subclass that takes a snapshot of the builder's rules and writes them as a JSON array
 * under one key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ListEvent extends BaseEvent {
    private final List<Rule> items;

    protected ListEvent(ListEventBuilder<?> builder) {
        super(builder);
        List<Rule> source = builder.getItems();
        // The rules are copied and made read-only, so later changes to the builder's list do not
        // reach the event; a null list becomes empty.
        items = source != null ? Collections.unmodifiableList(new ArrayList<Rule>(source)) : Collections.<Rule>emptyList();
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        json.put(itemsKey, Rule.toJsonArray(items));
    }

    private static final String itemsKey = "";
}
