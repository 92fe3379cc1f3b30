/*
 * Holds event builders until a sink is attached, then forwards each one with the NORMAL request
 * type. Both methods are synchronized, so a submit cannot interleave with the flush inside attach.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcher {

    private List<EventBuilder<?, ?>> pendingBuilders = new ArrayList<EventBuilder<?, ?>>();

    private SyncTarget sink;

    public synchronized void attach(SyncTarget sink) {
        int loopFlag = BaseEvent.loopFlag;
        // Only the first non-null sink takes effect; later attach calls, even with a different
        // sink, do nothing.
        if (this.sink == null) {

            this.sink = sink;

            for (EventBuilder<?, ?> eventBuilder : pendingBuilders) {

                sink.enqueue(eventBuilder, RequestType.NORMAL);
                if (loopFlag != 0) {
                    break;
                }
            }
        }
    }

    /** Hands the builder to the sink, or keeps it until a sink is attached. */
    public synchronized void submit(EventBuilder<?, ?> builder) {
        if (sink != null) {
            sink.enqueue(builder, RequestType.NORMAL);
        } else {
            pendingBuilders.add(builder);
        }
    }
}
