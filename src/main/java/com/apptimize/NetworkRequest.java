/*
 * Fetches config JSON and passes the result to the cache and the manager. refresh posts a
 * JsonFetchTask to a single-thread executor, so fetches run one at a time in the order they were
 * submitted. The static fetch walks the URL list and reports through a ResponseListener.
 * handleResponse, handleError, handleComplete and handleCancel are the matching entry points on
 * this instance. A hash of the URL list travels with each fetch and is passed on with the model.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Downloads the config (metadata) from the SDK server over HTTP and hands it on: once its model
 * parses, the body is written to the config cache, applied to it, and the model is handed to the experiment manager.
 */
class NetworkRequest {
    static final String TAG = NetworkRequest.class.getSimpleName();
    static final Charset UTF8 = Charset.forName("UTF-8");

    private final List<String> urls;
    private final ExperimentManager manager;
    private final ConfigCache cache;
    private final ExecutionContext config;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    NetworkRequest(List<String> urls, ExperimentManager manager, ConfigCache cache, ExecutionContext config) {
        this.urls = urls;
        this.manager = manager;
        this.cache = cache;
        this.config = config;
    }

    /** Downloads the config again in the background. */
    void refresh() {
        // The hash is computed here, from the list as it stands at this call.
        executor.execute(new JsonFetchTask(this, urls, urlsHash(urls)));
    }

    void handleResponse(JSONObject response, HttpURLConnection connection, String urlsHash) {
        ResponseModel model = ResponseModel.parse(response, config);
        // The body is cached and applied before the model is checked, so this happens even when
        // the model comes back null.
        cache.writeCache(response.toString());
        cache.applyConfig(response);
        if (model != null) {
            // a downloaded config is stored and applied (attachSource is the live preview's path)
            manager.trackEvent(model, urlsHash, null, null);
        }
    }

    void handleError() {
        Logger.warn(TAG, String.valueOf(urls));
    }

    void handleComplete() {
        Logger.verbose(TAG, String.valueOf(urls));
    }

    void handleCancel() {
        Logger.verbose(TAG, String.valueOf(urls));
    }

    static String urlsHash(List<String> urls) {
        // The same URLs in the same order give the same string; List.hashCode depends on order, so
        // a reordered list generally gives a different one.
        return Integer.toHexString(urls.hashCode());
    }

    /**
     * Tries the URLs in order until one answers: 200 with a JSON object → onSuccess;
     * 304 → onComplete (nothing new); other status, I/O or parse failure of the last URL → onError;
     * interrupted → onCancel.
     */
    static void fetch(List<String> urls, ResponseListener<JSONObject> listener) {
        // An empty list skips the loop and reports onError at once.
        for (int i = 0; i < urls.size(); i++) {
            // Checked before each URL, so an interrupt takes effect between attempts, not during
            // one.
            if (Thread.currentThread().isInterrupted()) {
                listener.onCancel();
                return;
            }
            Connection connection = null;
            try {
                connection = Connection.open(URI.create(urls.get(i)), HttpVerb.GET, null);
                int status = connection.getResponseCode();
                // A 304 ends the whole walk, and later URLs are not tried.
                if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    listener.onComplete();
                    return;
                }
                if (status == HttpURLConnection.HTTP_OK) {
                    // The body is parsed before onSuccess is called; a body that is not a JSON
                    // object throws, is logged, and the next URL is tried.
                    listener.onSuccess(new JSONObject(connection.readBody()), connection.getHttpURLConnection());
                    return;
                }
                // Any other status is logged and falls through to the next URL.
                Logger.warn(TAG, urls.get(i) + ' ' + status);
            } catch (Exception e) {
                Logger.warn(TAG, urls.get(i), e);
            } finally {
                // Runs on every path, including the returns above, so each opened connection is
                // closed.
                if (connection != null) {
                    connection.close();
                }
            }
        }
        // Reached only after every URL has failed, either by status or by exception.
        listener.onError();
    }
}
