/*
 * Sample event: a BaseEvent made from a SAMPLE builder that snapshots the builder's limit, unique
 * ids and sample items, then writes the limit, the ids and only those items with both a start and
 * an end time to JSON.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SampleEvent extends BaseEvent {

    private final int limit;
    private final Set<Long> uniqueIds;
    private final List<SampleItem> items;

    public static EventBuilder<?> factory() {
        return new SampleEventBuilder(EventType.SAMPLE);
    }

    protected SampleEvent(EventBuilder<?> builder) {
        super(builder);
        limit = builder.limit;
        // Both collections are copied so later builder changes do not reach the event; the id set
        // is also read-only, while the item list is a new list holding the same item objects.
        uniqueIds = Collections.unmodifiableSet(new HashSet<Long>(builder.uniqueIds));
        items = new ArrayList<SampleItem>(builder.items);
    }

    @Override
    protected void writeJson(JSONObject target) throws JSONException {
        target.put("", limit);
        target.put("", new JSONArray(uniqueIds));

        JSONArray samples = new JSONArray();
        for (SampleItem item : items) {
            if (item.getStartTime() != -1 && item.getEndTime() != -1)
                samples.put(item.toJson());
        }

        // The sample array is added only if at least one item passed the -1 filter, so the key is
        // absent otherwise.
        if (samples.length() > 0)
            target.put(arrayKey, samples);
    }

    private static final String arrayKey = decode("");

    // XOR-decodes a masked string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            char key;
            switch (i % 5) {
                case 0: key = 16; break;
                case 1: key = 13; break;
                case 2: key = 77; break;
                case 3: key = 108; break;
                default: key = 7;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

}
