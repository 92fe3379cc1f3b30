package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcher {

    private List<EventBuilder<?, ?>> pendingBuilders = new ArrayList<EventBuilder<?, ?>>();

    private EventSink sink;

    public synchronized void attach(EventSink sink) {
        int loopFlag = BaseEvent.loopFlag;
        if (this.sink == null) {

            this.sink = sink;

            for (EventBuilder<?, ?> eventBuilder : pendingBuilders) {

                sink.submit(eventBuilder, SubmitMode.PENDING);
                if (loopFlag != 0) {
                    break;
                }
            }
        }
    }
}
