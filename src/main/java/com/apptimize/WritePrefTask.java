package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class WritePrefTask extends Counters {
    final Context appContext;
    final PreferenceEditor modifier;
    final StorageManager owner;

    WritePrefTask(StorageManager owner, Context appContext, PreferenceEditor modifier) {
        this.owner = owner;
        this.appContext = appContext;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        SharedPreferences preferences = owner.getPreferences(appContext);
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

        try {
            SharedPreferences.Editor editor = preferences.edit();
            modifier.apply(preferences, editor);
            editor.commit();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }

    }
}
