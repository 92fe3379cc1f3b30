/*
 * Concrete TimedBuilder whose self() returns this, which closes the generic type so that setters
 * chain as TimedBuilderImpl.
 */
package com.apptimize;

class TimedBuilderImpl extends TimedBuilder<TimedBuilderImpl> {
    protected TimedBuilderImpl(EventNames owner) {
        super(owner);
    }

    @Override
    protected TimedBuilderImpl self() {
        return this;
    }
}
