/*
 * Concrete ListEventBuilder that fixes the self-type to itself, so its setters chain without
 * casts.
 */
package com.apptimize;

class SimpleEventBuilder extends ListEventBuilder<SimpleEventBuilder>
{
    protected SimpleEventBuilder(EventNames owner) {
        super(owner);
    }

    @Override
    protected SimpleEventBuilder self()
    {
        return this;
    }
}
