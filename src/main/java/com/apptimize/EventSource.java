/*
 * Extends the app-state source with a listener that receives each event as a JSON object.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * A source of app lifecycle callbacks that also feeds JSON events to the live channel.
 */
public interface EventSource extends AppStateSource {
    void setListener(Listener listener);

    interface Listener {
        void source(JSONObject event);
    }
}
