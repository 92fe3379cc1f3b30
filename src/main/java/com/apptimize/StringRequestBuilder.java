/*
 * Self-typed builder that carries one label, null until set, and builds a StringRequestEvent from
 * itself. setLabel returns self(), so chained calls keep the subclass type.
 */
package com.apptimize;

public abstract class StringRequestBuilder<T extends StringRequestBuilder<T>> extends EventBuilder<T, StringRequestEvent> {

    private String label;

    public StringRequestBuilder(EventNames owner) {
        super(owner);
    }

    public T setLabel(final String label) {
        this.label = label;
        return self();
    }

    public String getLabel() {
        return label;
    }

    @Override
    public StringRequestEvent build() {
        return new StringRequestEvent(this);
    }

}
