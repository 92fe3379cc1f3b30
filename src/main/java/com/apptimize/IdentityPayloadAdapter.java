package com.apptimize;

class IdentityPayloadAdapter extends Config<Payload, Payload> {
    public IdentityPayloadAdapter() {
        super(Payload.class, null);
    }

    @Override
    protected Payload convert(final Payload payload) {
        return payload;
    }

}
