/*
 * Concrete StringRequestBuilder whose self() returns this, so chained builder calls keep the
 * UserIdRequestBuilder type.
 */
package com.apptimize;

/**
 * Builder of the marker event that records a change of the customer user id (label: the new id).
 */
class UserIdRequestBuilder extends StringRequestBuilder<UserIdRequestBuilder> {
    UserIdRequestBuilder(EventNames owner) {
        super(owner);
    }

    @Override
    protected UserIdRequestBuilder self() {
        return this;
    }
}
