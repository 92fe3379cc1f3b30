/*
 * Process-wide SharedPreferences access through the single instance. attach records the
 * application context and opens the preferences file. String reads run a ReadStringPrefTask and
 * all writes run a WritePrefTask, each synchronously on the calling thread. getString, getBoolean
 * and runTask lock the manager, so these reads and writes never overlap.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's SharedPreferences. Reads and writes run at once on the calling thread, one at a time,
 * with StrictMode disk access allowed for them.
 */
public class StorageManager {
    private static final StorageManager instance = new StorageManager();
    // name of the preferences file (string table entry, kept empty)
    private static final String[] strings = {""};

    private volatile Context appContext;

    public static StorageManager getInstance() {
        return instance;
    }

    /**
     * Falls back to the given context when getApplicationContext() returns null, so callers always
     * get a usable context.
     */
    private static Context app(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    /** Binds the manager to the app and loads the preferences once. */
    public void attach(Context context) {
        appContext = app(context);
        getPreferences(appContext);
    }

    public SharedPreferences getPreferences(Context context) {
        // Every context is mapped to its application context first, so all callers share one
        // preferences file.
        return app(context).getSharedPreferences(strings[0], Context.MODE_PRIVATE);
    }

    // A value of another type stored under the key reads as absent (ClassCastException below).

    public synchronized String getString(Context context, String key, String defValue) {
        // Starts at the default, so the default is returned if the task finds nothing to set.
        AtomicReference<String> value = new AtomicReference<String>(defValue);
        try {
            new ReadStringPrefTask(this, value, app(context), key, defValue).run();
        } catch (ClassCastException e) {
            return defValue;
        }
        return value.get();
    }

    /**
     * getPreferences applies app() itself, so the raw context can be passed here.
     */
    public synchronized boolean getBoolean(Context context, String key, boolean defValue) {
        try {
            return getPreferences(context).getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    /**
     * Not synchronized itself; the lock is taken in runTask.
     */
    public void putBoolean(Context context, String key, boolean value) {
        runTask(context, new BooleanPreferenceWriter(this, key, value));
    }

    public void putString(Context context, final String key, final String value) {
        runTask(context, new PreferenceWriter() {
            @Override
            public void applyTo(SharedPreferences preferences, SharedPreferences.Editor editor) {
                // A null value deletes the key rather than storing null.
                if (value == null) {
                    editor.remove(key);
                } else {
                    editor.putString(key, value);
                }
            }
        });
    }

    /** Applies the change to the preferences and commits it before returning. */
    public synchronized void runTask(Context context, PreferenceWriter writer) {
        new WritePrefTask(this, app(context), writer).run();
    }
}
