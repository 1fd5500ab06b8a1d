/*
 * A hash segment with no parameter, since null is passed to the parent. It serialises to a JSON
 * object holding only its type, "userId", which is also its toString.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user id (a hex string) hashed into the bucket.
 */
public class UserIdHashSegment extends HashSegment {
    static final String TYPE = "userId";

    public UserIdHashSegment() {
        super(null);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(TYPE_KEY, TYPE);
        return json;
    }

    @Override
    public String toString() {
        return TYPE;
    }
}
