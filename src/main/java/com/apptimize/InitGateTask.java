package com.apptimize;

import java.io.IOException;

/**
 * Checks the pairing code of the {@link InitGate} with the server; marks the gate initialized
 * when the code is accepted.
 */
final class InitGateTask extends Counters {
    final InitGate gate;
    final Notifier notifier;
    final String appKey;

    InitGateTask(InitGate gate, Notifier notifier, String appKey) {
        this.gate = gate;
        this.notifier = notifier;
        this.appKey = appKey;
    }

    @Override
    public void run() {
        if (notifier == null) {
            return;
        }
        try {
            if (notifier.confirm(appKey, gate.sdkKey)) {
                gate.initialized.set(true);
            }
        } catch (IOException e) {
            Logger.warn(InitGate.className, InitGateTask.class.getSimpleName(), e);
        }
    }
}
