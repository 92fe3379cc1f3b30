/*
 * Wrapper that gives the engine access to a PersistentStringSetCache. It can return the cached
 * groups, or work out which lists a model needs and bring the cache into line with them.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * The engine's handle on the string-set cache.
 */
public class StringSetRequest {
    final PersistentStringSetCache owner;

    StringSetRequest(PersistentStringSetCache owner) {
        this.owner = owner;
    }

    public Map<String, Set<String>> getGroups() {
        return owner.getCache();
    }

    /**
     * Keeps only the lists that the model refers to under the context, and fetches those
     * not yet held.
     */
    public Set<String> require(ResponseModel model, EvaluationContext context) {
        // Works out the list keys that the model refers to under this context.
        Set<String> keys = PersistentStringSetCache.readSet(model, context);
        // Drops the cached lists that are no longer referred to before fetching, so only the
        // needed lists are kept.
        PersistentStringSetCache.retainOnly(owner, keys);
        owner.fetcher().request(keys);
        return keys;
    }
}
