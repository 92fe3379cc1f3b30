/*
 * Reads one string preference into a shared AtomicReference, relaxing the thread's StrictMode
 * policy only around the lookup.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class ReadStringPrefTask extends Counters {
    final AtomicReference value;
    final Context appContext;
    final String key;
    final String defValue;
    final StorageManager owner;

    ReadStringPrefTask(StorageManager owner, AtomicReference value, Context appContext, String key, String defValue) {
        this.owner = owner;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // allowThreadDiskWrites permits disk reads as well as writes, and returns the previous
        // policy so it can be restored.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

        try {
            // getString yields defValue when the key is absent, so defValue, which may be null, is
            // what ends up in the reference.
            value.set(owner.getPreferences(appContext).getString(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }

    }
}
