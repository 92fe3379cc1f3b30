/*
 * Callback interface for the engine's result, dispatch and assignment-change events.
 */
package com.apptimize;

/**
 * Told by the engine, on a background thread, about new results and assignments.
 */
public interface Observer {
    void onResults(VariantSet variants);

    void onDispatch();

    void onUpdate(Assignments oldValue, Assignments newValue, UpdateKind kind);
}
