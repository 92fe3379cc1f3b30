/*
 * Task whose run hands its URL list to NetworkRequest.fetch, with a JsonResponseCallback built on
 * this task.
 */
package com.apptimize;

import java.util.List;

/**
 * One background download of the config: reports its outcome to the request through a {@link JsonResponseCallback}.
 */
class JsonFetchTask extends Counters {
    final NetworkRequest request;
    final List<String> urls;
    final String urlsHash;

    JsonFetchTask(NetworkRequest request, List<String> urls, String urlsHash) {
        this.request = request;
        this.urls = urls;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        // fetch is static and receives only the URLs; the request and hash are reachable only
        // through the task given to the callback.
        NetworkRequest.fetch(urls, new JsonResponseCallback(this));
    }
}
