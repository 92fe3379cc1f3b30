/*
 * HashMap subclass whose constructor stores exactly one key/value pair; the map stays mutable
 * afterwards.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * A one-entry attribute map, as {@link ExperimentManager#setAttribute} hands it to setScopedAttributes.
 */
class SingleAttributeMap extends HashMap<String, Object> {

    SingleAttributeMap(ExperimentManager manager, String key, Object value) {
        put(key, value);
    }
}
