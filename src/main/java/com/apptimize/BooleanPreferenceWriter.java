package com.apptimize;

import android.content.SharedPreferences;

class BooleanPreferenceWriter implements PreferenceWriter {
    final PreferenceStore owner;
    final String key;
    final boolean value;

    BooleanPreferenceWriter(PreferenceStore owner, String key, boolean value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public void applyTo(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
