package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Holds calls to bound methods that can't run while the settings are not enabled, and makes them
 * once they are: each stored call is retried after a delay until the settings allow it.
 */
class RetryScheduler {

    private static final String TAG = RetryScheduler.class.getSimpleName();
    static final long RETRY_DELAY_MS = 1000L;

    private static final ScheduledExecutorService retries = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Object target;
    private final Map<String, Method> methods;
    private final Settings settings;

    RetryScheduler(Object target, Map<String, Method> methods, Settings settings) {
        this.target = target;
        this.methods = new HashMap<>(methods);
        this.settings = settings;
    }

    /**
     * Stores a call to the method bound to the name, with the given arguments, and retries it until it runs.
     */
    void storeValue(final String name, final Object... args) {
        final Method method = methods.get(name);
        if (method == null) {
            Log.warn(TAG, name);
            return;
        }
        retries.schedule(new Runnable() {
            @Override
            public void run() {
                if (!settings.isEnabled()) {
                    retries.schedule(this, RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
                    return;
                }
                try {
                    method.invoke(target, args);
                } catch (IllegalAccessException e) {
                    Log.warn(TAG, name, e);
                } catch (InvocationTargetException e) {
                    Log.warn(TAG, name, e.getCause());
                }
            }
        }, RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
    }
}
