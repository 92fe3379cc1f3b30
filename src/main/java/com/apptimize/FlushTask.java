package com.apptimize;

class FlushTask extends Counters {
    final FlushController owner;

    FlushTask(FlushController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.flush();
    }
}
