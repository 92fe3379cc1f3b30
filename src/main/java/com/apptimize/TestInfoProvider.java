/*
 * Provides test info by running a fetch task through the dispatcher and returning whatever that
 * task stored in an atomic holder.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfoProvider extends NamedProvider<Map<String, ApptimizeTestInfo>> {
    final ApptimizeOptions options;

    TestInfoProvider(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeTestInfo> fetchTestInfo() {
        // Starts as null, so if the task has not set it by the time runOnThread returns, the
        // caller gets null.
        final AtomicReference<Map<String, ApptimizeTestInfo>> data = new AtomicReference<>(null);
        TaskDispatcher.runOnThread(new FetchTestInfoTask(this, data));
        return data.get();
    }
}
