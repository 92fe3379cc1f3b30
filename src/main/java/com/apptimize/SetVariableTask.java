/*
 * Pairs an ApptimizeVar with a new value and, when run, posts a PutVariableTask built from this
 * pair to the task dispatcher.
 */
package com.apptimize;

final class SetVariableTask extends Counters {
    final Object value;
    final ApptimizeVar dynVar;

    SetVariableTask(ApptimizeVar dynVar, Object value) {
        this.dynVar = dynVar;
        this.value = value;
    }

    @Override
    public void run() {
        TaskDispatcher.post(new PutVariableTask(this));
    }

}
