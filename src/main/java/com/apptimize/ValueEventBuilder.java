package com.apptimize;

public abstract class ValueEventBuilder<T extends ValueEventBuilder<T>> extends EventBuilder<T, CountEvent>
{

    private int priority;

    public ValueEventBuilder(EventNames owner)
    {
        super(owner);
    }

    public T setPriority(int priority) {
        this.priority = priority;
        return self();
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public CountEvent build()
    {
        return new CountEvent(this);
    }


}
