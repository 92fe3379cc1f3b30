/*
 * Generic base for fluent event builders. T is the concrete builder type, which each setter
 * returns through self(), so chained calls keep the subclass type. E is the event that build()
 * produces. The timing, count, value and attribute fields stay zero or null until they are set.
 * Several getters are aliases: getType returns the owner, getDescription the name, getElapsedTime
 * the duration and getFlags the value.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public abstract class EventBuilder<T extends EventBuilder<T,E>, E extends BaseEvent> implements Serializable
{
    private static final long serialVersionUID = 0L;

    private final EventNames owner;

    private String name;

    private long startTime;
    private long endTime;
    private long duration;
    private long count;
    private long value;

    private Map<String, Object> attributes;

    public EventBuilder(EventNames owner)
    {
        this.owner = owner;
    }

    /**
     * Subclasses return this, and every setter depends on it to hand back the concrete builder
     * type.
     */
    protected abstract T self();

    public EventNames getOwner() {
        return owner;
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setStartTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    public T setEndTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    public T setDuration(long duration) {
        this.duration = duration;
        return self();
    }

    public T setValue(long value) {
        this.value = value;
        return self();
    }

    public T setCount(long count) {
        this.count = count;
        return self();
    }

    public T setAttributes(Map<String,Object> attributes) {
        // Keeps the caller's map reference itself, so later changes the caller makes show up
        // through this builder.
        this.attributes = attributes;
        return self();
    }

    public Map<String,Object> getAttributes() {
        return attributes;
    }

    public abstract E build();

    public long getDuration() {
        return duration;
    }

    public long getValue() {
        return value;
    }

    public EventNames getType() {
        return owner;
    }

    public String getDescription() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getElapsedTime() {
        return duration;
    }

    public long getCount() {
        return count;
    }

    public long getFlags() {
        return value;
    }

    public Map<String, Object> getProperties() {
        // Gives back an empty immutable map in place of null, so callers can iterate without a
        // null check; getAttributes can still return null.
        return attributes != null ? attributes : Collections.<String, Object>emptyMap();
    }
}
