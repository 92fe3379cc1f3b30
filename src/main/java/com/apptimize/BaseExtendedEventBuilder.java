/*
 * Adds nothing to ValueEventBuilder; the self type T lets chained setters return the concrete
 * builder.
 */
package com.apptimize;

/**
 * Base of builders for events that carry a value next to the common fields.
 */
public abstract class BaseExtendedEventBuilder<T extends BaseExtendedEventBuilder<T>> extends ValueEventBuilder<T> {
    public BaseExtendedEventBuilder(EventNames owner) {
        super(owner);
    }
}
