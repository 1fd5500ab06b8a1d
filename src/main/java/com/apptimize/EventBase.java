/*
 * Base of recorded events: each instance takes a process-wide id from an atomic counter when
 * constructed. toJson writes the shared id, type, time and value keys, then lets the subclass add
 * its own through addFields.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event with an id, a time and a value; subclasses name their type and add their own fields.
 */
public abstract class EventBase {
    /** Flag read by other files; a plain static field at its default value. */
    static int counter;

    /**
     * Starts at 1 and is shared by every subclass; getAndIncrement keeps ids distinct even when
     * events are built on several threads.
     */
    private static final AtomicLong nextId = new AtomicLong(1);

    private final long id;
    private final long timeInMs;
    private final double value;

    protected EventBase(final long timeInMs, final double value) {
        this.id = nextId.getAndIncrement();
        this.timeInMs = timeInMs;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    /** The event's number (a subclass may hold its own typed value besides). */
    public double getNumericValue() {
        return value;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("type", getTypeName());
        json.put("time", timeInMs);
        json.put("value", value);
        // Runs after the base keys are written, so a subclass that puts one of the same keys
        // replaces the base value.
        addFields(json);
        return json;
    }

    protected abstract void addFields(JSONObject json) throws JSONException;

    protected abstract String getTypeName();
}
