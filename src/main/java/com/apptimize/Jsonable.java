/*
 * Contract for objects that can serialize themselves to a JSONObject, which may fail with
 * JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public interface Jsonable {
    JSONObject toJson() throws JSONException;
}
