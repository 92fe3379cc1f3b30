/*
 * Adds nothing to StringRequestBuilder; T keeps chained calls typed as the concrete builder.
 */
package com.apptimize;

/**
 * Base of builders for labelled events of the older format.
 */
public abstract class BaseLegacyEventBuilder<T extends BaseLegacyEventBuilder<T>> extends StringRequestBuilder<T> {
    public BaseLegacyEventBuilder(EventNames owner) {
        super(owner);
    }
}
