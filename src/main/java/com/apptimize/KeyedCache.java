/*
 * Lock-guarded map from a key to one CacheEntry that holds a CacheValue and a list of Rule, each
 * read and written by its own pair of methods. With weak set, keys are held weakly, so an entry
 * disappears once its key has no other strong reference. Every method locks the instance.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class KeyedCache<K> {
    private final Map<K, CacheEntry> map;

    public KeyedCache(boolean weak) {
        if(weak) {
            map = new WeakHashMap<K, CacheEntry>();
        } else {
            map = new HashMap<K, CacheEntry>();
        }
    }

    public synchronized CacheValue get(K key) {
        CacheEntry entry = map.get(key);
        // Null here means the key is absent; a present entry may still yield null from getValue.
        if(entry == null) return null;
        return entry.getValue();
    }

    public synchronized void put(K key, CacheValue value) {
        CacheEntry entry = map.get(key);
        // An existing entry is passed through withValue; only a missing key gets a new entry from
        // ofValue. putList follows the same rule for rules.
        map.put(key, entry == null ? CacheEntry.ofValue(value) : entry.withValue(value));
    }

    public synchronized List<Rule> getList(K key) {
        CacheEntry entry = map.get(key);
        if(entry == null) return null;
        return entry.getRules();
    }

    public synchronized void putList(K key, List<Rule> value) {
        CacheEntry entry = map.get(key);
        map.put(key, entry == null ? CacheEntry.ofRules(value) : entry.withRules(value));
    }

    public synchronized void remove(K key) {
        map.remove(key);
    }

    public synchronized Collection<CacheValue> values() {
        Collection<CacheValue> values = new ArrayList<CacheValue>();
        for(CacheEntry entry : map.values()) {
            // Entries with no value are skipped, so this can hold fewer items than keys() returns.
            if(entry.getValue() == null) continue;
            values.add(entry.getValue());
        }
        return values;
    }

    public synchronized Set<K> keys() {
        // A copy, so callers can iterate it without the lock and without seeing later puts or
        // removes.
        return new HashSet<K>(map.keySet());
    }
}
