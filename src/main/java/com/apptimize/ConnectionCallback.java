/*
 * Passes each outcome of a JSON network call to the matching handler on a NetworkRequest, adding
 * urlsHash only for a successful response. The caller's AtomicBoolean is set to true on success,
 * completion and cancel, and is left as it was on error.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class ConnectionCallback implements ResponseListener<JSONObject> {
    final NetworkRequest request;
    final AtomicBoolean success;
    final String urlsHash;

    ConnectionCallback(NetworkRequest request, AtomicBoolean success, String urlsHash) {
        this.request = request;
        this.success = success;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onSuccess(JSONObject response, HttpURLConnection connection) {
        // The flag is set before the handler runs, so it stays set even if the handler throws.
        success.set(true);
        request.handleResponse(response, connection, urlsHash);
    }

    @Override
    public void onError() {
        // The flag is not touched here, so an error alone leaves it false if it started false.
        request.handleError();
    }


    @Override
    public void onComplete() {
        success.set(true);
        request.handleComplete();
    }

    @Override
    public void onCancel() {
        success.set(true);
        request.handleCancel();
    }
}
