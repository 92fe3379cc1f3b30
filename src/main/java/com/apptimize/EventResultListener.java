package com.apptimize;

public interface EventResultListener {
    void onAccepted(BaseModel event, Counters counters);

    void onRejected(BaseModel event, Counters counters);
}
