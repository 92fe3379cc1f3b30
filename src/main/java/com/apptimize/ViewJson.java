/*
 * JSON object whose constructor records whether the view has click listeners and whether it is
 * long-clickable.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interaction handlers of a tracked view: click listeners and long clicks.
 */
public class ViewJson extends JSONObject {
    // field names (string table entries, kept empty)
    private static final String[] KEYS = {"", ""};

    public ViewJson(ViewTracker tracker, View view) {
        try {
            put(KEYS[0], view.hasOnClickListeners());
            put(KEYS[1], view.isLongClickable());
        } catch (JSONException e) {
            Logger.warn(ViewTracker.TAG, view.getClass().getName(), e);
        }
    }
}
