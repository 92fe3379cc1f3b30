package com.apptimize;

public interface SessionHost {

    EventBatch getEventBatch();

    SessionConfig getSessionConfig();

    void flush();
}
