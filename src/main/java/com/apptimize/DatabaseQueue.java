/*
 * Maps each key to a lazily created single-thread executor; submit looks up the key's queue and
 * executes the task on it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Background queues by key: the tasks submitted under one key run one after the other,
 * in submission order, on that key's own thread.
 */
final class DatabaseQueue {
    private static final Map<String, ExecutorService> queues = new HashMap<String, ExecutorService>();

    static void submit(String key, Runnable task) {
        queueFor(key).execute(task);
    }

    /**
     * Synchronized so two first callers with the same key share one executor. Queues are never
     * removed or shut down, and each thread is a daemon named after its key.
     */
    private static synchronized ExecutorService queueFor(final String key) {
        ExecutorService queue = queues.get(key);
        if (queue == null) {
            queue = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, key);
                    thread.setDaemon(true);
                    return thread;
                }
            });
            queues.put(key, queue);
        }
        return queue;
    }
}
