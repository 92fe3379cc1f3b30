/*
 * Concrete ValueEventBuilder that fixes the self-type to itself, so chained setters return
 * SimpleValueBuilder.
 */
package com.apptimize;

class SimpleValueBuilder extends ValueEventBuilder<SimpleValueBuilder> {

    protected SimpleValueBuilder(EventNames owner) {
        super(owner);
    }

    @Override protected SimpleValueBuilder self() {
        return this;
    }
}
