package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Outcome of an HTTP request whose body was parsed into a <code>T</code>.
 */
interface ResponseListener<T> {
    /** The request succeeded and its body was parsed. */
    void onSuccess(T response, HttpURLConnection connection);

    /** The request failed (network error, error status or unreadable body). */
    void onError();

    /** The request ended without a new body (e.g. not modified). */
    void onComplete();

    /** The request was cancelled before it ended. */
    void onCancel();
}
