package com.apptimize;

public interface SessionHost {

    EventBatch getEventBatch();

    SessionConfig getSessionConfig();

    void flush();

    SessionHost open();

    SessionConfig begin();

    String getValue(String name);

    void putValue(String name, String value);
}
