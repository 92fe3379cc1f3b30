/*
 * Lets threads block until a URI is marked loaded. awaitLoad registers a latch for the URI in
 * inFlight, or reuses the existing one, under the object lock. markLoaded adds the URI to
 * completed, removes its latch and counts it down, which wakes every thread waiting on it. Nothing
 * in the code removes URIs from completed, so once a URI is marked, later awaits return at once.
 * saveContent and flushCompleted pass content, or the completed set, to the manager's downloader,
 * depending on the current settings.
 */
package com.apptimize;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class UriLoader {

    final ImageCacheManager manager;

    /**
     * One latch per URI that has been awaited but not yet marked. All waiters on that URI share
     * it.
     */
    private final Map<URI, CountDownLatch> inFlight;
    private final Set<URI> completed;

    /**
     * Cannot be instantiated except by outer class
     */
    private UriLoader(final ImageCacheManager manager) {
        this.manager = manager;
        this.inFlight = new HashMap<URI, CountDownLatch>();
        this.completed = new HashSet<URI>();
    }

    UriLoader(final ImageCacheManager manager, AccessTag tag) {
        this(manager);
    }

    /**
     * Returns true if loading is disabled by the current settings.
     *
     * @return true if disabled, false otherwise.
     */
    public boolean isDisabled(final URI u) {
        return !manager.config.getSettings().isEnabled();
    }

    /**
     * Blocks until the given URI has been marked as loaded, or the waiting thread is interrupted.
     */
    public void awaitLoad(final URI u) {
        CountDownLatch latch;
        // Checking completed and inserting the latch under one lock means concurrent waiters share
        // a single latch. A racing markLoaded either finds that latch or has already recorded the
        // URI in completed.
        synchronized (this) {
            if (completed.contains(u)) {
                return;
            }
            latch = inFlight.get(u);
            if (latch == null) {
                latch = new CountDownLatch(1);
                inFlight.put(u, latch);
            }
        }
        if (manager.bitmapFetcher != null)
            manager.bitmapFetcher.record(strings[1], u.toString());
        // On interrupt, this restores the thread's interrupt flag and returns even though the URI
        // may not be loaded, so callers cannot treat a return as completion.
        while (latch.getCount() != 0) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Logger.trace(ImageCacheManager.TAG, strings[2], e);
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void markLoaded(final URI u) {
        CountDownLatch latch;
        // Recording completion and removing the latch in the same locked step ensures no later
        // awaitLoad creates a latch that nothing will count down. Marking a URI that nobody
        // awaited just records it.
        synchronized (this) {
            completed.add(u);
            latch = inFlight.get(u);
            inFlight.remove(u);
        }
        // Counting down outside the lock releases the waiters without holding this object's
        // monitor.
        if (latch != null) {
            latch.countDown();
        }
        if (manager.jsonFetcher != null)
            manager.jsonFetcher.log(strings[0], manager.currentKey(), u.toString());
    }

    /**
     * When the downloader does not already know the URI and caching is not allowed, the bytes are
     * dropped and the disk cache is not marked.
     */
    void saveContent(final URI u, final byte[] bytes) {
        // Only store when the URI is already known to the downloader or caching is allowed
        if ((manager.downloader.contains(u)
                || manager.config.getSettings().isCacheAllowed())) {
            // Store the content
            manager.downloader.save(u, bytes);
            // Mark loading complete
            manager.diskCache.markLoaded(u);
        }
    }

    /**
     * Passes the whole completed set to the downloader only when loading is enabled or an attached
     * listener reports that it is finished.
     */
    void flushCompleted() {
        // begin flushing if enabled, or if a listener is finished
        if (manager.config.getSettings().isEnabled()
                || (manager.listener != null && manager.listener.isFinished())) {
            manager.downloader.save(completed);
        }
    }

    private static final String[] strings;
    static {
        String[] encoded = new String[]{"", "", ""};
        for (int index = 0; index < encoded.length; index++) {
            encoded[index] = decode(encoded[index]);
        }
        strings = encoded;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }

}
