/*
 * Applies a caller-supplied edit to a SharedPreferences file and commits it synchronously,
 * allowing disk writes on the thread only while the edit and commit run.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class WritePrefTask extends Counters {
    final Context appContext;
    final PreferenceWriter modifier;
    final StorageManager owner;

    WritePrefTask(StorageManager owner, Context appContext, PreferenceWriter modifier) {
        this.owner = owner;
        this.appContext = appContext;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        // The preferences are fetched before the policy is relaxed, so this lookup runs under the
        // thread's original StrictMode policy.
        SharedPreferences preferences = owner.getPreferences(appContext);
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

        try {
            SharedPreferences.Editor editor = preferences.edit();
            // The writer gets both the current preferences and the editor; its changes are saved
            // only by the commit that follows.
            modifier.applyTo(preferences, editor);
            editor.commit();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }

    }
}
