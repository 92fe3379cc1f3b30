/*
 * Concrete ReportBuilder whose self() returns this, closing the self-referencing generic type.
 */
package com.apptimize;

class ReportRequestBuilder extends ReportBuilder<ReportRequestBuilder> {

    protected ReportRequestBuilder(EventNames owner) {
        super(owner);
    }

    @Override
    protected ReportRequestBuilder self() {
        return this;
    }

}
