/*
 * A name-value pair. fromMap turns a map into items in the map's iteration order, and the static
 * toJson writes each item as its own one-key object inside a JSON array.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One named value carried by an {@link EventWithItems}, such as an attribute of the event. */
public class EventItem {
    private final String name;
    private final Object value;

    public EventItem(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    static List<EventItem> fromMap(Map<String, Object> values) {
        List<EventItem> items = new ArrayList<EventItem>();
        // A null map gives an empty list, never null.
        if (values != null) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                items.add(new EventItem(entry.getKey(), entry.getValue()));
            }
        }
        return items;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A null value is written as JSONObject.NULL so the key is kept; other values go through
        // JSONObject.wrap. For example, the item ("color", "red") becomes {"color":"red"}.
        json.put(name, value == null ? JSONObject.NULL : JSONObject.wrap(value));
        return json;
    }

    static JSONArray toJson(List<EventItem> items) throws JSONException {
        JSONArray array = new JSONArray();
        // A null list gives an empty array.
        if (items != null) {
            for (EventItem item : items) {
                array.put(item.toJson());
            }
        }
        return array;
    }
}
