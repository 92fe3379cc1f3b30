package com.apptimize;

final class ScheduleTask extends Counters {
    @Override
    public void run() {
        TaskDispatcher.runOnThread(new ScheduleAction(this));
    }
}
