/*
 * Reads and writes one experiment entry as JSON. fromJson takes the required name and an optional
 * event object, which readEvent rebuilds from its type field. The event can become a boolean,
 * string, integer, double or code-block event. toJson writes the name and, when there is an event,
 * the event's own toJson output.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One experiment of a schema-3 definition: its name and the event that holds its value.
 */
public class ExperimentEntry {
    private static final String NAME = "name";
    private static final String EVENT = "event";
    // Keys of EventBase.toJson() and of the subclasses' fields
    private static final String TYPE = "type";
    private static final String TIME = "time";
    private static final String VALUE = "value";
    private static final String BLOCKS = "blocks";
    private static final String ACTIONS = "actions";

    private final String name;
    private final EventBase event;

    ExperimentEntry(String name, EventBase event) {
        this.name = name;
        this.event = event;
    }

    public static ExperimentEntry fromJson(JSONObject json) throws JSONException {
        JSONObject eventJson = json.optJSONObject(EVENT);
        // getString throws JSONException when the name is missing; a missing or non-object event
        // leaves the entry's event null.
        return new ExperimentEntry(json.getString(NAME), eventJson != null ? readEvent(eventJson) : null);
    }

    /**
     * Reads an event written by EventBase.toJson(); null for a type that holds no value.
     */
    private static EventBase readEvent(JSONObject json) throws JSONException {
        // A missing type throws JSONException here and aborts the whole entry.
        String type = json.getString(TYPE);
        // optLong gives 0 when the time is absent.
        long time = json.optLong(TIME);
        // The typed getter is only called for a real value; when the value is absent or JSON null,
        // the event is built with a null value instead of failing.
        boolean hasValue = json.has(VALUE) && !json.isNull(VALUE);
        if (BooleanEvent.TYPE.equals(type)) {
            return new BooleanEvent(time, hasValue ? json.getBoolean(VALUE) : null);
        } else if (StringEvent.TYPE.equals(type)) {
            return new StringEvent(time, hasValue ? json.getString(VALUE) : null);
        } else if (IntegerEvent.TYPE.equals(type)) {
            return new IntegerEvent(time, hasValue ? json.getInt(VALUE) : null);
        } else if (DoubleEvent.TYPE.equals(type)) {
            return new DoubleEvent(time, hasValue ? json.getDouble(VALUE) : null);
        } else if (CodeBlockEvent.TYPE.equals(type)) {
            // Code-block events carry no single value. Their blocks array is read instead, each
            // block giving an optional name and its actions.
            List<CodeBlock> blocks = new ArrayList<>();
            JSONArray blocksJson = json.optJSONArray(BLOCKS);
            if (blocksJson != null) {
                for (int i = 0; i < blocksJson.length(); i++) {
                    JSONObject block = blocksJson.getJSONObject(i);
                    JSONArray actions = block.optJSONArray(ACTIONS);
                    // optString with a null default leaves the block's name null when absent, and
                    // a missing actions array gives an empty list.
                    blocks.add(new CodeBlock(block.optString(NAME, null),
                            actions != null ? Action.fromJsonArray(actions) : new ArrayList<Action>()));
                }
            }
            return new CodeBlockEvent(time, blocks);
        }
        // An unknown type gives null, so the entry is still created, only without an event.
        return null;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME, name);
        // An entry without an event omits the key, which fromJson reads back as no event.
        if (event != null) {
            json.put(EVENT, event.toJson());
        }
        return json;
    }

    public String getName() {
        return name;
    }

    public EventBase getEvent() {
        return event;
    }
}
