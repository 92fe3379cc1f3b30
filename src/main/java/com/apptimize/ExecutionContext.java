/*
 * Holds the session, store, settings and cache for a run and blocks nested runs on the same
 * thread. enter marks the current thread as running and throws if it already is; runCallbacks
 * clears that mark and then runs the tasks that addCallback queued. The running flag is kept per
 * thread, while all threads share one callback list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class ExecutionContext {
    private Session session;
    private SystemServices store;
    private Settings settings;

    private Cache cache;

    /**
     * ThreadLocal starting at false, so one thread calling enter does not block another.
     */
    private ThreadLocal<Boolean> running = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    private List<Counters> callbacks = new ArrayList<Counters>();

    public ExecutionContext(final Session session, SystemServices store, Settings settings) {
        this(session, store, settings, null);
    }
    
    public ExecutionContext(final Session session, 
            final SystemServices store, 
            final Settings settings, 
            final Cache cache) {
        this.session = session;
        this.store = store;
        this.settings = settings;
        // A null cache is replaced with a new Cache, so getCache never returns null.
        this.cache = cache != null ? cache : new Cache();
    }

    public Session getSession() {
        return session;
    }

    public SystemServices getStore() {
        return store;
    }

    public Settings getSettings() {
        return settings;
    }

    public Cache getCache() {
        return cache;
    }

    public void enter() {
        if(running.get()) {
            throw new IllegalStateException(reentryMessage);
        }
        running.set(true);
    }

    public void runCallbacks() {
        // The flag is cleared before the callbacks run, so a callback can call enter again without
        // throwing.
        running.set(false);
        // Copying and then clearing means a callback that calls addCallback queues its task for
        // the next runCallbacks rather than changing the list being looped over.
        final List<Counters> pending = new ArrayList<Counters>(callbacks);
        callbacks.clear();
        for(final Counters task : pending) {
            task.run();
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    public void addCallback(Counters task) {
        callbacks.add(task);
    }

    // strings are stored XOR-obfuscated
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters, so characters 0, 5, 10 and so on share one
            // key; applying the same XOR again gives back the input.
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Computed once when the class loads and used as the message when enter detects a nested run.
     */
    private static final String reentryMessage = decode("");
}
