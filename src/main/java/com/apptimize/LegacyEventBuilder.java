/*
 * Concrete builder that completes the self-type of BaseLegacyEventBuilder by returning itself from
 * a public self().
 */
package com.apptimize;

public class LegacyEventBuilder extends BaseLegacyEventBuilder<LegacyEventBuilder>
{

    protected LegacyEventBuilder(EventNames owner) {
        super(owner);
    }

    @Override
    public LegacyEventBuilder self()
    {
        return this;
    }
}
