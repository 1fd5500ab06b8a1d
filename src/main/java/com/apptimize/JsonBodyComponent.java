/*
 * Keeps the component's body as the JSON object it was read from, and merges that body back in
 * when the component is written.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component whose body is kept as the JSON it was read from and written back beside the
 * shared fields.
 */
abstract class JsonBodyComponent extends Component {
    private final JSONObject body;

    JsonBodyComponent(JSONObject body, Targeting targeting, Trigger trigger) {
        super(targeting, trigger);
        this.body = body;
    }

    @Override
    protected void writeBody(JSONObject json) throws JSONException {
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys already in the output win, so a body key never replaces a value written before
            // this call; for example, a body "type" is dropped if the output already has one.
            if (!json.has(key)) {
                json.put(key, body.get(key));
            }
        }
    }
}
