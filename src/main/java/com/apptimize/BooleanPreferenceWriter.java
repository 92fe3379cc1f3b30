/*
 * Preference writer that stages one fixed boolean under one fixed key onto a supplied
 * SharedPreferences editor. It does not commit, so the caller must apply or commit the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPreferenceWriter implements PreferenceWriter {
    final StorageManager owner;
    final String key;
    final boolean value;

    BooleanPreferenceWriter(StorageManager owner, String key, boolean value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public void applyTo(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
