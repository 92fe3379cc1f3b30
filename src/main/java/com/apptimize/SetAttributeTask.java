package com.apptimize;

import java.util.HashMap;

/**
 * A one-entry attribute map, as {@link ExperimentManager#setAttribute} hands it to setScopedAttributes.
 */
class SetAttributeTask extends HashMap<String, Object> {

    private final ExperimentManager manager;

    SetAttributeTask(ExperimentManager manager, String key, Object value) {
        this.manager = manager;
        put(key, value);
    }
}
