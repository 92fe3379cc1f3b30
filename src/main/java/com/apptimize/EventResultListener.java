/*
 * Told whether a model was accepted or rejected, and given the model and the next Counters.
 */
package com.apptimize;

public interface EventResultListener {
    void onAccepted(BaseModel model, Counters next);

    void onRejected(BaseModel model, Counters next);
}
