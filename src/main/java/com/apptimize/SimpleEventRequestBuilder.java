/*
 * Concrete EventRequestBuilder whose self() returns this, so chained setters yield this type
 * before building.
 */
package com.apptimize;

class SimpleEventRequestBuilder extends EventRequestBuilder<SimpleEventRequestBuilder> {

    protected SimpleEventRequestBuilder(EventNames owner) {
        super(owner);
    }

    @Override
    protected SimpleEventRequestBuilder self() {
        return this;
    }

}
