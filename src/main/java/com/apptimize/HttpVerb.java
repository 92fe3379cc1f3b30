/*
 * Lists GET, POST and PUT; callers can use hasBody to decide whether to write a request body.
 */
package com.apptimize;

/**
 * HTTP request methods that the SDK uses.
 */
public enum HttpVerb {
    GET,
    POST,
    PUT;

    /** Whether requests of this method carry a body. */
    public boolean hasBody() {
        return this == POST || this == PUT;
    }
}
