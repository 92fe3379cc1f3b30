package com.apptimize;

public interface EventSink {
    void submit(EventBuilder<?, ?> builder, SubmitMode mode);
}
