package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetches the string lists of the cache over HTTP, one GET per list URL.
 */
class RemoteFetcher {
    static final String DEFAULT_SOURCE = RemoteFetcher.class.getSimpleName();
    private static final int TIMEOUT_MS = 15000;

    final PersistentStringSetCache cache;
    final ConfigProvider store;
    final ExecutionContext context;
    private final Map<String, FetchHandler> handlers = new HashMap<String, FetchHandler>();
    private final Set<String> requested = new LinkedHashSet<String>();
    private final List<Future<?>> running = new ArrayList<Future<?>>();

    RemoteFetcher(PersistentStringSetCache cache, ConfigProvider store, ExecutionContext context) {
        this.cache = cache;
        this.store = store;
        this.context = context;
    }

    synchronized void addHandler(String source, FetchHandler handler) {
        handlers.put(source, handler);
    }

    /**
     * Fetches the lists not held yet, and keeps their URLs for later refreshes.
     */
    void request(Set<String> urls) {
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
            pending = new ArrayList<Future<?>>(running);
            running.clear();
        }
        for (Future<?> future : pending) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                Logger.warn(PersistentStringSetCache.TAG, String.valueOf(future), e.getCause());
            }
        }
    }

    private void fetch(final String url) {
        final Request request;
        synchronized (this) {
            request = new Request(url, handlers.get(DEFAULT_SOURCE));
        }
        if (request.val$callback == null) {
            return;
        }
        Future<?> future = cache.executor.submit(request);
        synchronized (this) {
            running.add(future);
        }
    }

    /**
     * One GET of one list; its result goes to the callback.
     */
    static final class Request implements Runnable {
        final String val$url;
        final FetchHandler val$callback;

        Request(String url, FetchHandler callback) {
            this.val$url = url;
            this.val$callback = callback;
        }

        @Override
        public void run() {
            Set<String> values = null;
            try {
                values = download(val$url);
            } catch (IOException e) {
                Logger.info(PersistentStringSetCache.TAG, val$url, e);
            } catch (JSONException e) {
                Logger.info(PersistentStringSetCache.TAG, val$url, e);
            }
            if (values != null) {
                val$callback.onResult(val$url, values);
            } else {
                val$callback.onNoResult(val$url);
            }
        }

        private static Set<String> download(String url) throws IOException, JSONException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (connection.getResponseCode() / 100 != 2) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONArray array = new JSONArray(out.toString("UTF-8"));
                Set<String> values = new HashSet<String>();
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.getString(i));
                }
                return values;
            } finally {
                connection.disconnect();
            }
        }
    }
}
