/*
 * Immutable holder of a tracker and a rule list. The factories fill one half and leave the other
 * null, and the with-methods return a new entry, so an entry shared elsewhere never changes.
 */
package com.apptimize;

import java.util.List;

/**
 * What a {@link KeyedCache} keeps under one key: a tracker, a list of binding
 * rules, or both.
 */
public final class CacheEntry {
    private final CacheValue value;
    private final List<Rule> rules;

    private CacheEntry(CacheValue value, List<Rule> rules) {
        this.value = value;
        this.rules = rules;
    }

    public static CacheEntry ofValue(CacheValue value) {
        return new CacheEntry(value, null);
    }

    public static CacheEntry ofRules(List<Rule> rules) {
        return new CacheEntry(null, rules);
    }

    /** This entry with its tracker replaced; the rules stay. */
    public CacheEntry withValue(CacheValue value) {
        return new CacheEntry(value, rules);
    }

    /** This entry with its rules replaced; the tracker stays. */
    public CacheEntry withRules(List<Rule> rules) {
        return new CacheEntry(value, rules);
    }

    /**
     * Null when the entry came from ofRules and no withValue call produced it.
     */
    public CacheValue getValue() {
        return value;
    }

    public List<Rule> getRules() {
        return rules;
    }
}
