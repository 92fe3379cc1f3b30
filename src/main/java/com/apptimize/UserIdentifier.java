/*
 * Preference writer that stores or clears the user id under EnvironmentUtils.USER_ID_KEY when
 * applied to an editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Writes the stored user id, or removes it when the id is null.
 */
class UserIdentifier implements PreferenceWriter {
    private final String identifier;

    UserIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public void applyTo(SharedPreferences preferences, SharedPreferences.Editor editor) {
        // A null id removes the key rather than storing null, so a later read of the preferences
        // finds no id at all.
        if (identifier == null) {
            editor.remove(EnvironmentUtils.USER_ID_KEY);
        } else {
            editor.putString(EnvironmentUtils.USER_ID_KEY, identifier);
        }
    }
}
