/*
 * Reads one long preference with the thread's StrictMode disk-read check relaxed, and publishes
 * the result through a shared AtomicReference for whoever holds that reference.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class ReadLongPrefTask extends Counters {
    final AtomicReference value;
    final Context appContext;
    final String key;
    final long defValue;
    final StorageManager owner;

    ReadLongPrefTask(StorageManager owner, AtomicReference value, Context appContext, String key, long defValue) {
        this.owner = owner;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();

        try {
            // getLong yields defValue when the key is absent.
            value.set(owner.getPreferences(appContext).getLong(key, defValue));
        } finally {
            // Restoring the policy in finally stops the relaxed policy from leaking to later work
            // on this thread, even if the read throws.
            StrictMode.setThreadPolicy(policy);
        }

    }
}
