package com.apptimize;

class IdentityPayloadAdapter extends WalkHandler<Payload, Payload> {
    public IdentityPayloadAdapter() {
        super(Payload.class, null);
    }

    @Override
    protected Payload convert(final Payload payload) {
        return payload;
    }

}
