package com.apptimize;

/**
 * State captured from a watched thread: a short message and the details (stack trace).
 */
class ServerState {
    final String message;
    final String details;

    ServerState(String message, String details) {
        this.message = message;
        this.details = details;
    }
}
