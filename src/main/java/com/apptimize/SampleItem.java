/*
 * Immutable start, end and value, written to JSON under the keys start, end and value. For
 * example, (-1, 2000, 0.5) writes start as -1.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One sample of a {@link SampleEvent}: a span of time (-1 where a bound is not known) and a value. */
class SampleItem {
    private final long startTime;
    private final long endTime;
    private final double value;

    SampleItem(long startTime, long endTime, double value) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.value = value;
    }

    long getStartTime() {
        return startTime;
    }

    long getEndTime() {
        return endTime;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("start", startTime);
        json.put("end", endTime);
        // JSONObject.put rejects NaN and infinite doubles with JSONException, so such a value
        // fails the whole item.
        json.put("value", value);
        return json;
    }
}
