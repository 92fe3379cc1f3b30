/*
 * Builder for CountEvent that adds an int pending count to the base fields; build hands the whole
 * builder to the CountEvent constructor.
 */
package com.apptimize;

public abstract class ValueEventBuilder<T extends ValueEventBuilder<T>> extends EventBuilder<T, CountEvent>
{

    /**
     * Stays zero until setPendingCount is called.
     */
    private int pendingCount;

    public ValueEventBuilder(EventNames owner)
    {
        super(owner);
    }

    public T setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
        return self();
    }

    public int getPendingCount() {
        return pendingCount;
    }

    @Override
    public CountEvent build()
    {
        return new CountEvent(this);
    }


}
