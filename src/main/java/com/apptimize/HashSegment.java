/*
 * Reads one hash segment of a bucketing rule by its type field. The constant and user-id kinds
 * become their own subclasses, and anything else stays a plain HashSegment holding its JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One part of the input that a bucketing rule hashes into a user's bucket. A segment of a kind
 * not known here is kept as read; bucketing refuses it.
 */
public class HashSegment {
    static final String TYPE_KEY = "type";

    private final JSONObject json;

    HashSegment(JSONObject json) {
        this.json = json;
    }

    public static HashSegment fromJson(JSONObject json) throws JSONException {
        // A missing type gives null, which matches neither kind and so falls through to the plain
        // segment.
        String type = json.optString(TYPE_KEY, null);
        if (ConstantHashSegment.TYPE.equals(type)) {
            return new ConstantHashSegment(json.getString(ConstantHashSegment.VALUE_KEY));
        }
        if (UserIdHashSegment.TYPE.equals(type)) {
            return new UserIdHashSegment();
        }
        return new HashSegment(json);
    }

    public JSONObject toJson() throws JSONException {
        // Parses a fresh copy from the text, so changes to the returned object leave the held JSON
        // untouched.
        return new JSONObject(json.toString());
    }

    @Override
    public String toString() {
        return String.valueOf(json);
    }
}
