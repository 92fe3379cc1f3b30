/*
 * Abstract self-typed builder base that only forwards its owner to ListEventBuilder.
 */
package com.apptimize;

/**
 * Base of builders for reports over a list of rules.
 */
public abstract class ReportBuilder<T extends ReportBuilder<T>> extends ListEventBuilder<T> {
    public ReportBuilder(EventNames owner) {
        super(owner);
    }
}
