/*
 * One deferred change to shared preferences. Implementers write through the supplied editor and
 * may read the current preferences first.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * One change to the SDK's preferences, written through an editor.
 */
public interface PreferenceWriter {
    void applyTo(SharedPreferences preferences, SharedPreferences.Editor editor);
}
