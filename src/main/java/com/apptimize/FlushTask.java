package com.apptimize;

class FlushTask extends Counters {
    final FlushController owner;

    FlushTask(FlushController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            this.owner.flush();
        } catch (RuntimeException e) {
            // a failed flush must not cancel the periodic schedule
            android.util.Log.w(FlushTask.class.getSimpleName(), e);
        }
    }
}
