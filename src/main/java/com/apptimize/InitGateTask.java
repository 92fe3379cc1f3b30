/*
 * Background task that asks the PairingVerifier to confirm the app key against the gate's SDK key.
 * On a true answer it sets the gate's paired flag.
 */
package com.apptimize;

import java.io.IOException;

/**
 * Checks the pairing code of the {@link InitGate} with the server; marks the gate paired
 * when the code is accepted.
 */
final class InitGateTask extends Counters {
    final InitGate gate;
    final PairingVerifier verifier;
    final String appKey;

    InitGateTask(InitGate gate, PairingVerifier verifier, String appKey) {
        this.gate = gate;
        this.verifier = verifier;
        this.appKey = appKey;
    }

    @Override
    public void run() {
        // With no verifier the task does nothing, and the flag keeps its value.
        if (verifier == null) {
            return;
        }
        try {
            if (verifier.confirm(appKey, gate.sdkKey)) {
                gate.paired.set(true);
            }
        } catch (IOException e) {
            // An I/O failure is only logged, and the flag is left as it was.
            Logger.warn(InitGate.className, InitGateTask.class.getSimpleName(), e);
        }
    }
}
