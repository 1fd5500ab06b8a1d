/*
 * Event with a timestamp, a value and a list of items; EventBase receives time and value, while
 * this subclass writes the items to the JSON under key strings[0] through EventItem.toJson and
 * reports strings[1] as its type name.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventWithItems extends EventBase {

    private static final String[] strings;

    // the strings are stored XOR-encoded and decoded once here
    static {
        String[] encoded = {"", ""};
        char[] key = {90, 12, 43, 97, 48};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ key[k % key.length]);
            }
            strings[n] = new String(chars).intern();
        }
    }

    private List<EventItem> items;

    public EventWithItems(final long timeInMs, final double value, final List<EventItem> items) {
        super(timeInMs, value);

        // The list is kept by reference, so later changes by the caller show up in getItems and in
        // the JSON.
        this.items = items;
    }

    @Override
    protected void addFields(final JSONObject json) throws JSONException {
        json.put(strings[0], EventItem.toJson(items));
    }

    @Override
    protected String getTypeName() {
        return strings[1];
    }

    public List<EventItem> getItems() {
        // Read-only view of the stored list; a null list makes this throw NullPointerException.
        return Collections.unmodifiableList(items);
    }

}
