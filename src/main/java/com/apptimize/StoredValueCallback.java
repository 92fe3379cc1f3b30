/*
 * PreferenceWriter that reads the stored value and, when there is none, creates a random UUID
 * string and puts it in the editor. Either way the value is handed back through the
 * AtomicReference. The new value is only on disk once the caller commits the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the stored value, creating and storing a new random one when there is none, and hands
 * it back through the reference.
 */
class StoredValueCallback implements PreferenceWriter {
    private final AtomicReference<String> value;

    StoredValueCallback(AtomicReference<String> value) {
        this.value = value;
    }

    @Override
    public void applyTo(SharedPreferences preferences, SharedPreferences.Editor editor) {
        String stored = preferences.getString(EnvironmentUtils.STORED_VALUE_KEY, null);
        // Only the first run creates a value; later runs return the same stored string.
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            editor.putString(EnvironmentUtils.STORED_VALUE_KEY, stored);
        }
        // Set in both branches, so the reference never stays at its old value after applyTo.
        value.set(stored);
    }
}
