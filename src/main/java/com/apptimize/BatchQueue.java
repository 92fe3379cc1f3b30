/*
 * Collects URIs during a pass: begin() clears, add() records, and end() returns the collected list
 * and clears. Every method synchronizes on the queue.
 */
package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the image URIs named by one pass over a configuration's resources.
 */
class BatchQueue {
    final ImageCacheManager owner;
    /**
     * LinkedHashSet keeps the first-insertion order and drops repeats: adding A, B, A makes end()
     * return [A, B].
     */
    private final Set<URI> uris = new LinkedHashSet<URI>();

    BatchQueue(ImageCacheManager owner, AccessTag tag) {
        this.owner = owner;
    }

    synchronized void begin() {
        uris.clear();
    }

    synchronized void add(URI uri) {
        uris.add(uri);
    }

    synchronized List<URI> end() {
        // The list is a copy, so clearing the set right after does not empty what is returned.
        List<URI> result = new ArrayList<URI>(uris);
        uris.clear();
        return result;
    }
}
