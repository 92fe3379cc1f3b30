/*
 * Process-wide registry, guarded by the class lock, that maps each variable name to every
 * ApptimizeVar declared under it. Reads go through getAll, which returns copies so callers work
 * outside the lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the dynamic variables the app declares, by variable name
 * (one name may be declared more than once).
 */
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<String, List<ApptimizeVar>>();

    static synchronized void register(ApptimizeVar variable) {
        String name = VariableAccessor.getName(variable);
        // A name's list is created on its first registration. Registering the same object twice
        // adds it twice.
        List<ApptimizeVar> declared = variables.get(name);
        if (declared == null) {
            declared = new ArrayList<ApptimizeVar>();
            variables.put(name, declared);
        }
        declared.add(variable);
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        // Both the map and each list are copied, so callers can iterate over or change the result
        // without affecting the registry. The ApptimizeVar objects themselves are shared.
        Map<String, List<ApptimizeVar>> copy = new HashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
        }
        return copy;
    }
}
