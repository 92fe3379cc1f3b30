package com.apptimize;

import java.util.HashMap;

/**
 * A one-entry attribute map, as {@link ExperimentManager#setAttribute} hands it to setScopedAttributes.
 */
class SetAttributeTask extends HashMap<String, Object> {

    SetAttributeTask(ExperimentManager manager, String key, Object value) {
        put(key, value);
    }
}
