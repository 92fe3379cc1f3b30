/*
 * Keeps the set of requested list URLs and starts a StringSetFetchTask for each one on the cache's
 * executor, tracking the futures. request fetches only the URLs the cache lacks. refresh fetches
 * every cached and requested URL again. flush waits for the futures started so far. Every task
 * takes the handler registered under DEFAULT_SOURCE.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Fetches the string lists of the cache over HTTP, one GET per list URL (a {@link StringSetFetchTask}).
 */
class RemoteFetcher {
    static final String DEFAULT_SOURCE = RemoteFetcher.class.getSimpleName();

    final PersistentStringSetCache cache;
    private final Map<String, FetchHandler> handlers = new HashMap<String, FetchHandler>();
    /**
     * Keeps insertion order and is never pruned, so every URL ever requested is fetched again on
     * each refresh.
     */
    private final Set<String> requested = new LinkedHashSet<String>();
    /**
     * Futures started since the last flush; flush drains this list.
     */
    private final List<Future<?>> running = new ArrayList<Future<?>>();

    RemoteFetcher(PersistentStringSetCache cache, ConfigProvider store, ExecutionContext context) {
        this.cache = cache;
    }

    synchronized void addHandler(String source, FetchHandler handler) {
        handlers.put(source, handler);
    }

    /**
     * Fetches the lists not held yet, and keeps their URLs for later refreshes.
     */
    void request(Set<String> urls) {
        // For example, urls {a, b} with a already cached fetches only b, yet both are remembered
        // for refresh. A URL that is being fetched but is not cached yet is fetched a second time.
        Set<String> missing = new HashSet<String>(urls);
        missing.removeAll(cache.getCache().keySet());
        synchronized (this) {
            requested.addAll(urls);
        }
        for (String url : missing) {
            fetch(url);
        }
    }

    /**
     * Fetches again every list held or requested.
     */
    void refresh() {
        // Cached URLs come first, then requested ones not already present, so each URL is fetched
        // once per refresh.
        Set<String> urls = new LinkedHashSet<String>(cache.getCache().keySet());
        synchronized (this) {
            urls.addAll(requested);
        }
        for (String url : urls) {
            fetch(url);
        }
    }

    /**
     * Waits for the fetches that are running.
     */
    void flush() {
        List<Future<?>> pending;
        synchronized (this) {
            // Copies and clears the list under the lock, then waits outside it, so fetches started
            // during the wait are left for the next flush.
            pending = new ArrayList<Future<?>>(running);
            running.clear();
        }
        for (Future<?> future : pending) {
            try {
                future.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting. The remaining futures were
                // already removed from the list, so no later flush waits for them.
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                // A failed fetch is logged with its cause, and the wait continues with the next
                // future.
                Logger.warn(PersistentStringSetCache.TAG, String.valueOf(future), e.getCause());
            }
        }
    }

    private void fetch(final String url) {
        final StringSetFetchTask task;
        synchronized (this) {
            // The handler is read under the lock because addHandler may run at the same time.
            task = new StringSetFetchTask(url, handlers.get(DEFAULT_SOURCE));
        }
        // When the task has no callback, nothing is submitted and no future is tracked.
        if (task.callback == null) {
            return;
        }
        Future<?> future = cache.executor.submit(task);
        synchronized (this) {
            running.add(future);
        }
    }
}
