/*
 * Models one metric record whose common part is filled in by a self-typed Builder, so chained
 * setters return the concrete builder subclass. The event's constructor copies type, name, time
 * and attributes from the builder. toJson writes those common keys first, then the subclass's
 * writeJson values, then writeExtra.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metric record of the SDK (a count, a sample or a timing): its type, name, time and attributes,
 * built by a {@link Builder}. Subclasses write their own values.
 */
abstract class BaseEvent {
    private final EventType type;
    private final String name;
    private final long time;
    private final Map<String, Object> attributes;

    protected BaseEvent(Builder<?> builder) {
        this.type = builder.type;
        this.name = builder.name;
        this.time = builder.time;
        // Copies the attribute map so that changing the builder after build does not alter the
        // event, and wraps it so getAttributes cannot change it.
        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(builder.attributes));
    }

    EventType getType() {
        return type;
    }

    String getName() {
        return name;
    }

    long getTime() {
        return time;
    }

    Map<String, Object> getAttributes() {
        return attributes;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type.getKey());
        json.put("name", name);
        json.put("time", time);
        // An empty attribute map writes no attributes key at all, rather than an empty object.
        if (!attributes.isEmpty()) {
            json.put("attributes", new JSONObject(attributes));
        }
        // Subclass values are written after the common keys, so a subclass that writes type, name
        // or time replaces them.
        writeJson(json);
        writeExtra(json);
        return json;
    }

    protected abstract void writeJson(JSONObject target) throws JSONException;

    /** Writes what a subclass adds after its values; nothing by default. */
    protected void writeExtra(JSONObject target) throws JSONException {
    }

    /** The common part of the event builders; T is the concrete builder. */
    abstract static class Builder<T extends Builder<T>> {
        final EventType type;
        String name;
        /**
         * Defaults to the moment the builder was created, not the moment build is called, unless
         * setTime overrides it.
         */
        long time = System.currentTimeMillis();
        final Map<String, Object> attributes = new HashMap<String, Object>();

        Builder(EventType type) {
            this.type = type;
        }

        T setName(String name) {
            this.name = name;
            return self();
        }

        T setTime(long time) {
            this.time = time;
            return self();
        }

        T putAttribute(String key, Object value) {
            attributes.put(key, value);
            return self();
        }

        protected abstract T self();

        abstract BaseEvent build();
    }
}
