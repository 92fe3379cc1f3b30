/*
 * Concrete builder that completes the self-type of BaseExtendedEventBuilder by returning itself
 * from self().
 */
package com.apptimize;

class ExtendedEventBuilder extends BaseExtendedEventBuilder<ExtendedEventBuilder>
{
    protected ExtendedEventBuilder(EventNames owner) {
        super(owner);
    }

    @Override
    protected ExtendedEventBuilder self()
    {
        return this;
    }
}
