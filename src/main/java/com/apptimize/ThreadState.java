/*
 * Immutable pair of strings captured from a thread: a short message and the longer details text,
 * both set once.
 */
package com.apptimize;

/**
 * State captured from a watched thread: a short message and the details (stack trace).
 */
class ThreadState {
    final String message;
    final String details;

    ThreadState(String message, String details) {
        this.message = message;
        this.details = details;
    }
}
