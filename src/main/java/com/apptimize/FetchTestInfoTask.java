/*
 * Task that copies the SDK instance's test infos into a shared reference for the caller to read;
 * with no instance it logs a warning and leaves the reference untouched.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the test information on the SDK thread for {@link TestInfoProvider}.
 */
final class FetchTestInfoTask extends Counters {
    final TestInfoProvider provider;
    final AtomicReference<Map<String, ApptimizeTestInfo>> result;

    FetchTestInfoTask(TestInfoProvider provider, AtomicReference<Map<String, ApptimizeTestInfo>> result) {
        this.provider = provider;
        this.result = result;
    }

    @Override
    public void run() {
        if (Apptimize.instance == null) {
            Log.warn(Apptimize.logTag, FetchTestInfoTask.class.getSimpleName());
            return;
        }
        result.set(Apptimize.instance.getTestInfos());
    }
}
