/*
 * Walk handler keeping the current Payload as given; convert returns it unchanged.
 */
package com.apptimize;

class CurrentPayloadHandler extends WalkHandler<Payload, Payload> {
    public CurrentPayloadHandler() {
        super(Payload.class, null);
    }

    @Override
    protected Payload convert(final Payload payload) {
        return payload;
    }

}
