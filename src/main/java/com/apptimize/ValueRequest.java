package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the current customer user id on the SDK thread (through {@link GetValueTask}).
 */
final class ValueRequest {
    String fetch() {
        final AtomicReference<String> value = new AtomicReference<String>(null);
        TaskDispatcher.runOnThread(new GetValueTask(this, value));
        return value.get();
    }
}
