/*
 * Asks the SDK thread for the user id through a shared reference and returns whatever the
 * reference holds afterwards, or null if nothing was set.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the current customer user id on the SDK thread (through {@link GetUserIdTask}).
 */
final class GetUserIdRequest {
    String fetch() {
        final AtomicReference<String> value = new AtomicReference<String>(null);
        TaskDispatcher.runOnThread(new GetUserIdTask(this, value));
        return value.get();
    }
}
