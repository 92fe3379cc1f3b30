/*
 * Walk handler keyed on Payload nodes. convert maps each payload to TRUE when its id is in the
 * tracked set, or when the set is empty, and to FALSE otherwise. passes reads the handler's
 * current value.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Passes only the payloads whose test id is tracked; all of them when none is tracked.
 * A payload that does not pass closes its branch of the walk.
 */
public class PreFilter extends WalkHandler<Payload, Boolean> {
    private final Set<Long> ids;

    public PreFilter(final Set<Long> ids) {
        super(Payload.class, Boolean.TRUE);
        // Copies the ids, so later changes to the caller's set do not affect filtering. A null set
        // is treated as empty, which passes everything.
        this.ids = ids == null ? Collections.<Long>emptySet() : new HashSet<Long>(ids);
    }

    @Override
    protected Boolean convert(final Payload payload) {
        // getId returns a boxed Long, so the lookup matches by value. For example, ids {5} passes
        // payload 5 and rejects payload 7.
        return ids.isEmpty() || ids.contains(payload.getId());
    }

    public boolean passes() {
        // Only an explicit FALSE fails; any other current value, null included, passes.
        return !Boolean.FALSE.equals(getCurrent());
    }
}
